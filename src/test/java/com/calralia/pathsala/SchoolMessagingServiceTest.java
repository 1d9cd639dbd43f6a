/*
 * Feeds SchoolMessagingService hand-built RemoteMessages. It checks that only a message marked for
 * display posts an alert, that the alert opens MainActivity carrying the message's user id, and
 * that a new push token is kept in the school_push preferences.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchoolMessagingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SchoolMessagingService service = Robolectric.setupService(SchoolMessagingService.class);

  /**
   * Builds the message from a Bundle of FCM keys, where gcm.n.e set to 1 marks a notification.
   * MainActivityTest reuses this helper to post alerts for its student.
   */
  static RemoteMessage alert(String userId, boolean shown) {
    Bundle message = new Bundle();
    if (shown) message.putString("gcm.n.e", "1");
    message.putString("gcm.n.title", "Attendance");
    message.putString("gcm.n.body", "Aarav Sharma was absent today");
    message.putString("userId", userId);
    message.putString("eventId", "event-1");
    return new RemoteMessage(message);
  }

  @Test public void aMessagePostsAnAlertThatOpensTheApp() {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service.onMessageReceived(alert("student-1", false));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    service.onMessageReceived(alert("student-1", true));
    // The alert is found by the hashCode of its eventId, so a later alert for event-1 takes this
    // one's place.
    Notification posted = shadowOf(notifications).getNotification("event-1".hashCode());
    assertNotNull(posted.getSmallIcon().loadDrawable(app));
    Intent open = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // The user id travels as the alertUserId extra, which MainActivityTest relies on to switch to
    // that student.
    assertEquals("student-1", open.getStringExtra("alertUserId"));
  }

  @Test public void aNewTokenIsKept() {
    service.onNewToken("push-1");
    assertEquals("push-1", app.getSharedPreferences("school_push", 0).getString("token", ""));
  }
}
