package com.calralia.pathsala;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void demo() {
    MainActivity app = Host.start();
    Host.click(app, "Try demo");
    Host.until(() -> Host.shows(app, "collection: 30,000"));
    assertTrue(Host.shows(app, "Greenwood"));
  }

  @Test public void live() {
    MainActivity app = Host.start();
    Host.signIn(app, "owner", "school123");
    assertTrue(Host.screen(app), Host.shows(app, "Ritesh Sharma · owner"));
  }
}
