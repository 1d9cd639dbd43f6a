/*
 * Checks the device-side helpers under Robolectric. PhotoFiles must make, restore and delete
 * capture files, and rotate images by their EXIF orientation. SessionVault must round-trip a saved
 * session and wipe itself when the stored value is altered. AttendancePdf must break rows across
 * pages by row count and by text length.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The files the app keeps on the device: photos, the saved session and the attendance PDF. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Writes a blank ARGB image of the given size as a JPEG at quality 90, giving read() a real
   * image file.
   */
  static void jpeg(File file, int width, int height) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  @Test public void photoFilesRestoreOnlyCaptureNamesAndReadTurnsByExif() throws Exception {
    File capture = PhotoFiles.create(app);
    assertEquals(capture, PhotoFiles.restore(app, capture.getName()));
    // restore returns a file only for a plain capture name: a path that climbs out of the folder,
    // and a name not made by create, both give null.
    assertNull(PhotoFiles.restore(app, "../" + capture.getName()));
    assertNull(PhotoFiles.restore(app, "student-photo-0.jpg"));
    PhotoFiles.discard(capture);
    assertFalse(capture.exists());

    File photo = new File(app.getCacheDir(), "turned.jpg");
    jpeg(photo, 40, 20);
    ExifInterface exif = new ExifInterface(photo.getPath());
    // Orientation 90 on a 40 by 20 image means read() must return it turned to 20 by 40.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    Bitmap turned = PhotoFiles.read(app, Uri.fromFile(photo));
    assertEquals("20x40", turned.getWidth() + "x" + turned.getHeight());
    // Replacing the image with plain text makes read() throw IOException instead of returning a
    // bitmap.
    Files.write(photo.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
    assertThrows(IOException.class, () -> PhotoFiles.read(app, Uri.fromFile(photo)));
  }

  @Test public void sessionVaultGivesTheSessionBackAndWipesATamperedOne() throws Exception {
    SessionVault vault = new SessionVault(app);
    // Nothing saved yet gives null.
    assertNull(vault.read());
    vault.save("server", "token-1");
    assertEquals("token-1", vault.read().optString("token"));
    // Overwriting the stored value in the device_session preferences makes read() return null, and
    // the vault also removes its "iv" entry.
    app.getSharedPreferences("device_session", 0).edit().putString("value", "AAAA").commit();
    assertNull(vault.read());
    assertFalse(app.getSharedPreferences("device_session", 0).contains("iv"));
  }

  private int pages(int students, String name) throws Exception {
    File file = new File(app.getCacheDir(), "attendance.pdf");
    List<AttendancePdf.Student> rows = new ArrayList<>(Collections.nCopies(students,
        new AttendancePdf.Student(name, "01", "8", "A", "present")));
    AttendancePdf.write(file, "Greenwood", "Lucknow", "2026-2027", "Meera Joshi", "2026-09-01", "Attendance", rows);
    // Counts page objects in the raw PDF bytes. The trailing " /" keeps the /Type /Pages node from
    // matching, and ISO-8859-1 maps each byte to one char.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).split("/Type /Page /").length - 1;
  }

  @Test public void attendancePdfPagesFollowItsRows() throws Exception {
    // No rows still give one page, 17 short rows fit on one page and 18 need two. A single row
    // with a 500-word name also spills onto a second page.
    assertEquals(1, pages(0, ""));
    assertEquals(1, pages(17, "Aarav Sharma"));
    assertEquals(2, pages(18, "Aarav Sharma"));
    assertEquals(2, pages(1, String.join(" ", Collections.nCopies(500, "Aarav"))));
  }
}
