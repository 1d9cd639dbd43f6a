/*
 * Runs the demo school's screens from MainActivity by typing into fields and tapping buttons. It
 * covers the home summary, per-session records, fee editing, a student's totals, photos, an
 * attendance PDF shared through FileProvider, approvals, accounts and the school profile. Each
 * test builds its own activity in start() and enters the demo first. Rows are opened by tapping
 * the view around their text, and results are judged by what the screen or toast shows.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The school's screens, driven in demo mode from MainActivity on typed input. */
@RunWith(RobolectricTestRunner.class)
public class SchoolScreensTest {
  private ActivityController<MainActivity> controller;
  private MainActivity app;

  /** FileProvider keeps its roots in a static cache, but each test here gets its own data folder. */
  @Before public void start() {
    // getUriForFile checks a file against the roots cached for its authority, which an earlier
    // test resolved against its own data folder. Kept, that cache would leave this test's cache
    // files outside those roots.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
  }

  /** Starts the demo, past the notification permission request that the start makes. */
  private void demo() {
    // The permission request is dropped from the queue of started activities, so later checks see
    // only the intents this test triggers.
    shadowOf(app).clearNextStartedActivities();
    Host.click(app, "Try demo");
    Host.until(() -> Host.shows(app, "collection:"));
  }

  private void show(String button, String text) {
    Host.click(app, button);
    Host.until(() -> Host.shows(app, text));
  }

  /** Taps the record row that shows text. */
  private void open(String text, String shows) {
    for (TextView view : Host.views(app, TextView.class)) {
      // Buttons are skipped so one with matching text is not taken for a row. The click goes to
      // the TextView's parent, and every matching row is clicked.
      if (view.getText().toString().contains(text) && !(view instanceof Button)) ((android.view.View) view.getParent()).performClick();
    }
    Host.until(() -> Host.shows(app, shows));
  }

  @Test public void homeShowsTheSessionSummary() {
    demo();
    // The figures agree with each other: profit 9,200 is collection 30,000 less salary 18,000 and
    // expenses 2,800.
    for (String figure : new String[] { "collection: 30,000", "salary: 18,000", "expenses: 2,800", "profit: 9,200",
        "outstanding: 6,000", "students: 3", "teachers: 1", "employees: 1", "pending: 1" }) {
      assertTrue(figure, Host.shows(app, figure));
    }
  }

  @Test public void anAddedSessionKeepsItsOwnRecords() {
    demo();
    Host.type(app, "New session name", "2027-2028");
    show("Add session", "Session 2027-2028");
    show("Session 2027-2028", "✓ Session 2027-2028");
    // A new session starts with nothing collected and no students, and switching back restores the
    // first session's records.
    Host.until(() -> Host.shows(app, "collection: 0"));
    show("students", "Add");
    assertFalse(Host.shows(app, "Aarav Sharma"));
    Host.click(app, "Back");
    show("Session 2026-2027", "collection: 30,000");
    show("students", "Aarav Sharma");
  }

  @Test public void recordsAreListedAddedAndEdited() {
    demo();
    show("fees", "Aarav Sharma · s1 · Tuition · payment · 12000");
    show("Add", "New fees");
    String[][] fields = { { "studentId", "s2" }, { "feeType", "Transport" }, { "entryType", "charge" },
        { "amount", "1500.5" }, { "date", "2026-10-01" } };
    for (String[] field : fields) Host.type(app, field[0], field[1]);
    // The new row shows the name for studentId s2 and keeps the amount exactly as typed, 1500.5.
    show("Save", "Ananya Verma · s2 · Transport · charge · 1500.5 · 2026-10-01");
    open("Transport", "Edit fees");
    Host.type(app, "amount", "1600");
    show("Save", "Transport · charge · 1600 · 2026-10-01");
    assertFalse(Host.shows(app, "1500.5"));
    assertEquals("Saved", Host.toast());
  }

  @Test public void aStudentFormShowsTheirTotals() {
    demo();
    show("students", "Aarav Sharma");
    open("Aarav Sharma", "Fees pending 6000.00\nMarks 86.3%\nAttendance 88.9%");
  }

  private static Uri jpeg(Activity app, File file) throws Exception {
    // Writes a 300 by 400 JPEG and returns its content Uri under the owner files authority, the
    // same one the photo and PDF intents use.
    DeviceFilesTest.jpeg(file, 300, 400);
    return FileProvider.getUriForFile(app, "com.calralia.pathsala.owner.files", file);
  }

  @Test public void studentPhotosAreTakenOrChosenAndShownAsPortraits() throws Exception {
    demo();
    show("students", "Kabir Singh");
    open("Kabir Singh", "Edit students");
    Host.click(app, "Choose photo");
    Intent choose = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT + " image/*", choose.getAction() + " " + choose.getType());
    shadowOf(app).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(jpeg(app, new File(app.getCacheDir(), "chosen.jpg"))));
    Host.click(app, "Save");
    Host.until(() -> Host.views(app, StudentPhotoView.class).size() == 3);
    List<StudentPhotoView> portraits = Host.views(app, StudentPhotoView.class);
    // Each portrait is drawn once at 105 by 135, a 7:9 size, before the check. The image it then
    // holds is 210 by 270, the same ratio.
    for (StudentPhotoView portrait : portraits) portrait.draw(new Canvas(Bitmap.createBitmap(105, 135, Bitmap.Config.ARGB_8888)));
    Host.until(() -> portraits.get(2).getDrawable() != null);
    assertEquals("210x270", portraits.get(2).getDrawable().getIntrinsicWidth() + "x" + portraits.get(2).getDrawable().getIntrinsicHeight());

    open("Kabir Singh", "Take photo");
    Host.click(app, "Take photo");
    Intent take = shadowOf(app).getNextStartedActivityForResult().intent;
    Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " com.calralia.pathsala.owner.files", take.getAction() + " " + output.getAuthority());
    File capture = new File(new File(app.getCacheDir(), "photo-captures"), output.getLastPathSegment());
    android.os.Bundle state = new android.os.Bundle();
    // Saving state and building a new activity from it stands for the app being recreated while
    // the camera is open. The photo is written only afterwards, and the new activity must still
    // consume it and delete the capture.
    controller.saveInstanceState(state);
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    jpeg(again, capture);
    shadowOf(again).callOnActivityResult(1, Activity.RESULT_OK, null);
    assertFalse(capture.exists());
  }

  @Test public void attendanceIsExportedAsASharedPdf() throws Exception {
    demo();
    show("attendance", "Export PDF");
    Host.type(app, "Date", "2026-09-04");
    Host.click(app, "Export PDF");
    Host.until(() -> shadowOf(app).peekNextStartedActivity() != null);
    // The started intent is a chooser, and the ACTION_SEND it wraps is read from its EXTRA_INTENT.
    Intent share = shadowOf(app).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND + " application/pdf", share.getAction() + " " + share.getType());
    Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.calralia.pathsala.owner.files", pdf.getAuthority());
    File file = new File(app.getCacheDir(), "attendance.pdf");
    // ISO-8859-1 maps each byte to one char, and /Count 1 in the PDF page tree means the document
    // has one page.
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("/Count 1"));
  }

  @Test public void approvalsAreReviewedOnce() {
    demo();
    show("Approvals", "marks · Meera Joshi · pending");
    Button approve = null;
    for (Button button : Host.views(app, Button.class)) if (button.getText().toString().equals("Approve")) approve = button;
    assertNotNull(approve);
    approve.performClick();
    Host.until(() -> Host.shows(app, "marks · Meera Joshi · approved"));
    // Clicking the same Approve button again must not review the entry twice.
    approve.performClick();
    Host.until(() -> "Already reviewed".equals(Host.toast()));
    Host.click(app, "Back");
    show("marks", "Ananya Verma · s2 · Unit Test 1 · English · 44");
  }

  @Test public void accountsAreAddedAndListed() {
    demo();
    show("Accounts", "Add account");
    String[][] fields = { { "fullName", "Nisha Rao" }, { "username", "nisha" }, { "password", "nisha123" },
        { "role", "teacher" }, { "mobile", "+919876500002" }, { "studentId", "" } };
    for (String[] field : fields) Host.type(app, field[0], field[1]);
    show("Add account", "Nisha Rao · nisha · teacher");
  }

  @Test public void theSchoolProfileIsEdited() {
    demo();
    show("School profile", "Greenwood Public School");
    Host.type(app, "name", "Greenwood High School");
    Host.type(app, "address", "Gomti Nagar, Lucknow");
    show("Save", "Greenwood High School");
    // Reopening the profile shows the saved address, proving the edit was stored and not only
    // displayed.
    show("School profile", "Gomti Nagar, Lucknow");
  }
}
