/*
 * Drives MainActivity under Robolectric as a user would, through password and phone-code sign-in,
 * demo mode, student device linking, alert taps, sign-out and the waiting dialog. State passes
 * between activities through SessionVault, the pathsala_role and school_push preferences and the
 * shared FirebaseAuth instance. A second start() inside one test therefore stands for reopening
 * the app.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.firebase.auth.FirebaseAuth;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, sign-in and device jobs, driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * FirebaseAuth.getInstance() is one shared object, so clearing its user here makes every test
   * begin signed out, whatever an earlier test left.
   */
  @Before public void signedOut() {
    FirebaseAuth.getInstance().signOut();
  }

  private static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test public void opensOnSignInThenRestoresTheSavedSession() {
    MainActivity app = start();
    // getNotificationChannel gives null for a channel that was never created, so this proves the
    // first start registers school_alerts.
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("school_alerts"));
    assertTrue(Host.shows(app, "Try demo"));
    Host.signIn(app, "owner", "school123");
    // The new activity gets no input, so reaching the owner's home shows the sign-in outlived the
    // activity that made it.
    MainActivity again = start();
    Host.until(() -> Host.shows(again, "Ritesh Sharma · owner"));
  }

  @Test public void tryDemoShowsTheSampleSchool() {
    MainActivity app = start();
    Host.click(app, "Try demo");
    Host.until(() -> Host.shows(app, "Greenwood Public School"));
  }

  @Test public void phoneSignInShowsErrorsAndResends() {
    MainActivity app = start();
    // The third EditText is the password and the first ImageButton flips its masking: one click
    // must show plain text (a null transformation), and a second must mask it again.
    EditText password = Host.views(app, EditText.class).get(2);
    Host.views(app, ImageButton.class).get(0).performClick();
    assertNull(password.getTransformationMethod());
    Host.views(app, ImageButton.class).get(0).performClick();
    assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

    Host.login(app, "owner", "school123");
    assertTrue(Host.shows(app, "Enter the code sent to +919876543210"));
    // The first code screen's field and button are kept. After Back and a second login, a current
    // code typed into that abandoned screen must be refused with the sign-in-again toast.
    EditText firstCode = Host.views(app, EditText.class).get(0);
    Button firstVerify = Host.views(app, Button.class).get(0);
    Host.click(app, "Back");
    Host.login(app, "owner", "school123");
    firstCode.setText(Host.smsCode());
    firstVerify.performClick();
    Host.until(() -> "Sign in again to verify your mobile".equals(Host.toast()));

    String code = Host.smsCode();
    // Whichever of 000000 and 111111 differs from the real code is typed, so the code is always
    // wrong: a sent 000000 gets 111111, and any other code gets 000000.
    Host.type(app, "Code", code.equals("000000") ? "111111" : "000000");
    Host.click(app, "Verify");
    Host.until(() -> "The verification code is not valid".equals(Host.toast()));
    // Counting the SMS log entries first lets the wait below tell a newly logged code from the one
    // already sent.
    int sent = ShadowLog.getLogsForTag("SMS").size();
    Host.click(app, "Resend code");
    Host.until(() -> ShadowLog.getLogsForTag("SMS").size() > sent && Host.toast().startsWith("Code sent again"));
    Host.type(app, "Code", Host.smsCode());
    Host.click(app, "Verify");
    Host.until(() -> Host.shows(app, "Ritesh Sharma · owner"));
    assertEquals("firebase-only-v1", new SessionVault(app).read().optString("token"));
  }

  @Test public void anUnauthorizedBootstrapShowsSignIn() throws Exception {
    MainActivity first = start();
    // The vault holds a firebase-only-v1 session while no Firebase user is signed in, so the next
    // start cannot load the school. It must fall back to sign-in, toast, and leave the vault
    // empty.
    new SessionVault(first).save("", "firebase-only-v1");
    MainActivity app = start();
    Host.until(() -> Host.shows(app, "Try demo") && "Sign in again".equals(Host.toast()));
    assertNull(new SessionVault(app).read());
  }

  /** The owner adds a student account; the student signs in on this device. */
  private static String studentSignsIn(MainActivity app) {
    Host.signIn(app, "owner", "school123");
    Host.click(app, "Accounts");
    String username = "aarav-" + UUID.randomUUID();
    String[][] fields = { { "fullName", "Aarav Sharma" }, { "username", username }, { "password", "aarav123" },
        { "role", "student" }, { "mobile", "+919876500001" }, { "studentId", "s1" } };
    for (String[] field : fields) Host.type(app, field[0], field[1]);
    Host.click(app, "Add account");
    Host.until(() -> Host.shows(app, username));
    Host.click(app, "Back");
    Host.click(app, "Sign out");
    Host.until(() -> Host.shows(app, "Try demo"));
    Host.signIn(app, username, "aarav123");
    assertTrue(Host.shows(app, "Aarav Sharma · student"));
    return FirebaseAuth.getInstance().getCurrentUser().getUid();
  }

  @Test public void aStudentDeviceIsLinkedRestoredAndRemoved() throws Exception {
    MainActivity app = start();
    // The push token is stored before sign-in, in the preferences
    // SchoolMessagingService.onNewToken writes, so the student's sign-in finds one on the device.
    app.getSharedPreferences("school_push", 0).edit().putString("token", "push-1").commit();
    studentSignsIn(app);
    FirebaseAuth.getInstance().signOut();
    MainActivity again = start();
    Host.until(() -> Host.shows(again, "Aarav Sharma · student"));
    Host.click(again, "Sign out");
    Host.until(() -> Host.shows(again, "Try demo"));
    assertEquals("", again.getSharedPreferences("pathsala_role", 0).getString("role", ""));

    // A student role and a firebase-only session are put back by hand after sign-out. The next
    // start then looks for a student on this device and must report that none is held.
    again.getSharedPreferences("pathsala_role", 0).edit().putString("role", "student").commit();
    new SessionVault(again).save("", "firebase-only-v1");
    start();
    Host.until(() -> "This device holds no such account".equals(Host.toast()));
  }

  @Test public void anAlertSwitchesToItsStudent() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity app = controller.get();
    String student = studentSignsIn(app);
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    SchoolMessagingService service = Robolectric.setupService(SchoolMessagingService.class);
    service.onMessageReceived(SchoolMessagingServiceTest.alert("someone-else", true));
    // Alerts are posted under their event id's hashCode, so this reads the intent that tapping
    // event-1 would send.
    Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("event-1".hashCode()).contentIntent).getSavedIntent();
    Host.click(app, "Accounts");
    controller.newIntent(open);
    Host.until(() -> "This device holds no such account".equals(Host.toast()));
    assertFalse(Host.shows(app, "Sign out"));

    service.onMessageReceived(SchoolMessagingServiceTest.alert(student, true));
    FirebaseAuth.getInstance().signOut();
    // With Firebase signed out and the role cleared, the second alert alone must bring back the
    // student whose uid it carries. Posting it under the same id replaces the first alert.
    app.getSharedPreferences("pathsala_role", 0).edit().clear().commit();
    controller.newIntent(shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("event-1".hashCode()).contentIntent).getSavedIntent());
    Host.until(() -> Host.shows(app, "Aarav Sharma · student"));
  }

  @Test public void signOutEndsTheSession() {
    MainActivity app = start();
    Host.signIn(app, "owner", "school123");
    Host.click(app, "Sign out");
    Host.until(() -> Host.shows(app, "Try demo"));
    assertNull(new SessionVault(app).read());
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
  }

  @Test public void callsShowTheWaitingDialog() {
    MainActivity app = start();
    Host.click(app, "Try demo");
    Host.until(() -> Host.shows(app, "Sign out"));
    ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals("Please wait…", shadowOf(waiting).getMessage().toString());
    Host.until(() -> !waiting.isShowing());

    // An Api handed a recreated activity shows its next dialog on that one.
    ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
    Api api = new Api();
    api.demo = true;
    api.attach(rotated.get());
    Host.call(api, "GET", "/bootstrap", Api.json());
    rotated.destroy();
    MainActivity next = start();
    api.attach(next);
    Host.call(api, "GET", "/bootstrap", Api.json());
    // A Dialog wraps its context in a ContextThemeWrapper, so getBaseContext() gives the activity
    // the dialog was shown on.
    assertEquals(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
  }
}
