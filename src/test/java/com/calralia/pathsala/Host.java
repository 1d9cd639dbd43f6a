/*
 * Drives the app under Robolectric: it idles the main looper until a condition holds, runs Api
 * calls to completion, and finds views by hint or label to type and click. The screen text and
 * latest toast are reported on a timeout. login and signIn chain these helpers through the sign-in
 * screens, taking the SMS code from the log.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app under Robolectric as a user would: idles the main thread while calls run. */
final class Host {
  /**
   * Idles the main looper, checks done, and sleeps 5 ms, for up to 15 seconds. On a timeout it
   * fails with the last screen's text and toast; an interrupt returns quietly.
   */
  static void until(BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      try { Thread.sleep(5); } catch (InterruptedException stop) { return; }
    }
    fail("Timed out; the screen shows: " + screen(null) + "\nlast toast: " + toast());
  }

  /** The answer, or {error, data} when the call failed. */
  static JSONObject call(Api api, String method, String path, JSONObject body) {
    // A one-slot array lets the callback lambda hand back its result.
    JSONObject[] result = new JSONObject[1];
    api.call(method, path, body, (response, error) ->
        result[0] = error == null ? response : Api.json("error", error, "data", response));
    until(() -> result[0] != null);
    return result[0];
  }

  /**
   * The last activity passed to views(), so screen(null) in a timeout message can show what was on
   * display.
   */
  private static Activity current;

  static <T extends View> List<T> views(Activity activity, Class<T> type) {
    current = activity;
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  /**
   * Walks the view tree depth-first, so matches come in layout order.
   */
  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }
  }

  /** Every text on the screen, a line each. */
  static String screen(Activity activity) {
    if (activity == null) activity = current;
    if (activity == null) return "";
    StringBuilder text = new StringBuilder();
    for (TextView view : views(activity, TextView.class)) text.append(view.getText()).append('\n');
    return text.toString();
  }

  static boolean shows(Activity activity, String text) {
    return screen(activity).contains(text);
  }

  static void type(Activity activity, String hint, String value) {
    for (EditText input : views(activity, EditText.class)) {
      // Matches the hint exactly and fills only the first match.
      if (hint.contentEquals(input.getHint())) { input.setText(value); return; }
    }
    fail("No field " + hint);
  }

  static void click(Activity activity, String label) {
    for (TextView view : views(activity, TextView.class)) {
      // Buttons are TextViews, so this finds the first clickable view whose text equals the label
      // exactly.
      if (view.isClickable() && label.contentEquals(view.getText())) { view.performClick(); return; }
    }
    fail("No button " + label + " on " + screen(activity));
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** The last code "sent" by SMS. */
  static String smsCode() {
    List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("SMS");
    assertNotNull(sent);
    String message = sent.get(sent.size() - 1).msg;
    // The code is taken as the last six characters of the most recent SMS log message.
    return message.substring(message.length() - 6);
  }

  /** Signs in on the sign-in screen, up to the screen that asks for the code. */
  static void login(MainActivity activity, String username, String password) {
    type(activity, "School code", "GREENWOOD");
    type(activity, "Username", username);
    type(activity, "Password", password);
    click(activity, "Sign in");
    until(() -> shows(activity, "Enter the code sent to"));
  }

  /** Signs in with the code the SMS log shows, up to the home screen. */
  static void signIn(MainActivity activity, String username, String password) {
    login(activity, username, password);
    type(activity, "Code", smsCode());
    click(activity, "Verify");
    until(() -> shows(activity, "Sign out"));
  }
}
