/*
 * Handles Firebase Cloud Messaging callbacks. It stores every new push token, and for a signed-in
 * student with a stored family session it also forwards the token to the schoolApi callable
 * function. Incoming notification messages become local notifications on the school_alerts
 * channel. channel is static and is run before every post, so the channel exists by the time a
 * notification is shown.
 */
package com.calralia.pathsala;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SchoolMessagingService extends FirebaseMessagingService {
  static void channel(Context context) {
    // Notification channels exist only from Android 8.0; calling this again for the same id is
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(
              "school_alerts",
              "Attendance and school fees",
              NotificationManager.IMPORTANCE_DEFAULT
          )
      );
    }
  }

  @Override
  public void onNewToken(String token) {
    SharedPreferences preferences = getSharedPreferences("school_push", MODE_PRIVATE);
    // The token is saved before any check, so it is kept even when it is not sent.
    preferences.edit().putString("token", token).apply();
    String role = BuildConfig.ROLE;
    // An empty build-time role falls back to the role saved in the pathsala_role preferences.
    if (role.isEmpty()) {
      role = getSharedPreferences("pathsala_role", MODE_PRIVATE).getString("role", "");
    }
    if (!"student".equals(role)
        || FirebaseAuth.getInstance().getCurrentUser() == null) return;
    // A failed read of the family_device session clears that stored session and returns null here.
    JSONObject device = new SessionVault(this, "family_device").read();
    if (device == null) return;
    Map<String, Object> body = new HashMap<>();
    body.put("deviceSecret", device.optString("token"));
    body.put("pushToken", token);
    Map<String, Object> request = new HashMap<>();
    request.put("method", "POST");
    request.put("path", "/family/link");
    request.put("body", body);
    // The call's result is not awaited, so this method returns without knowing whether the link
    // succeeded.
    FirebaseFunctions.getInstance("asia-southeast1")
        .getHttpsCallable("schoolApi")
        .call(request);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    channel(this);
    RemoteMessage.Notification alert = message.getNotification();
    // Messages without a notification payload are ignored.
    if (alert == null) return;
    Intent open = new Intent(this, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    open.putExtra("alertUserId", message.getData().get("userId"));
    // getOrDefault falls back only when the key is absent, and a null id from either source
    // becomes "school". The same string sets the request code and the notification id, so a
    // repeated eventId replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its
    // extras.
    String eventId = message.getData().getOrDefault("eventId", message.getMessageId());
    PendingIntent pending = PendingIntent.getActivity(
        this,
        (eventId == null ? "school" : eventId).hashCode(),
        open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // On Android 13 and later, without the notification permission, the message is dropped
    // silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    getSystemService(NotificationManager.class).notify(
        (eventId == null ? "school" : eventId).hashCode(),
        new NotificationCompat.Builder(this, "school_alerts")
            .setSmallIcon(R.drawable.ic_school)
            .setContentTitle(alert.getTitle())
            .setContentText(alert.getBody())
            .setStyle(new NotificationCompat.BigTextStyle().bigText(alert.getBody()))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
    );
  }
}
