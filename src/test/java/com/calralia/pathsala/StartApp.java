package com.calralia.pathsala;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host: launches MainActivity under Robolectric, with the stand-ins from
 * stubs/, and writes the screen it shows to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() throws Exception {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.until(() -> true);
    View screen = app.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Pathshala started; its screen is in target/screen.png:\n" + Host.screen(app));
  }
}
