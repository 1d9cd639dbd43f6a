/*
 * Runs backend calls off the main thread and hands results back on it, keeping a blocking progress
 * dialog up while any call is outstanding. Each call posts a start to processing, runs on the
 * single write thread or the two-thread read pool, then posts processing(false) and the callback
 * to the main looper, so pending and the dialog are only touched from the main thread. Paths under
 * /auth/ bump a shared epoch that GET results are checked against. No dialog shows until attach
 * supplies an activity.
 */
package com.calralia.pathsala;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.functions.FirebaseFunctionsException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
  interface Callback { void done(JSONObject response, String error); }

  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  private final ExecutorService reads = Executors.newFixedThreadPool(2);
  private final AtomicLong authEpoch = new AtomicLong();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final FirebaseOnlyApi firebase = new FirebaseOnlyApi();
  private Activity activity;
  private ProgressDialog waiting;
  private int pending;

  void attach(Activity activity) {
    // The dialog belongs to the activity it was built for; the next call builds one for this one.
    if (waiting != null && activity != this.activity) {
      if (!this.activity.isDestroyed() && waiting.isShowing()) waiting.dismiss();
      waiting = null;
    }
    this.activity = activity;
    firebase.attach(activity);
  }

  /**
   * The count keeps changing even when no activity can show the dialog, so the dialog reflects the
   * true count on the next call. The counter floors at zero.
   */
  private void processing(boolean started) {
    pending = started ? pending + 1 : Math.max(0, pending - 1);
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    if (pending > 0) {
      if (waiting == null) {
        waiting = new ProgressDialog(activity);
        waiting.setMessage("Please wait…");
        waiting.setCancelable(false);
      }
      if (!waiting.isShowing()) waiting.show();
    } else if (waiting != null && waiting.isShowing()) {
      waiting.dismiss();
    }
  }

  void call(String method, String path, JSONObject body, Callback cb) {
    main.post(() -> processing(true));
    // Every non-GET goes to the single write thread, so writes run in submission order, while
    // reads may run two at a time.
    boolean read = method.equals("GET");
    boolean clearsAuth = path.startsWith("/auth/");
    // Reads started before the latest auth call are discarded.
    long epoch = clearsAuth ? authEpoch.incrementAndGet() : authEpoch.get();
    ExecutorService target = read ? reads : writes;
    target.execute(() -> {
      // Checked before running. For example, a GET captures epoch 3, then a POST to /auth/login
      // bumps it to 4, so the GET is skipped but still balances the counter.
      if (read && epoch != authEpoch.get()) { main.post(() -> processing(false)); return; }
      JSONObject data = null;
      String error = null;
      try {
        data = demo ? store.call(method, path, body) : firebase.call(method, path, body);
      } catch (Exception ex) {
        // The message comes from the deepest cause, since wrapper exceptions carry less specific
        // text.
        Throwable root = ex;
        while (root.getCause() != null) root = root.getCause();
        error = root.getMessage() == null ? "Could not connect to Firebase" : root.getMessage();
        if (root instanceof FirebaseFunctionsException
            && ((FirebaseFunctionsException) root).getCode()
            == FirebaseFunctionsException.Code.UNAUTHENTICATED) {
          // The callback gets both the error text and {"httpStatus":401}, so it can tell an
          // expired session apart from other failures.
          data = json("httpStatus", 401);
        }
      }
      JSONObject result = data;
      String failure = error;
      main.post(() -> {
        processing(false);
        // Checked again at delivery, because an auth call may start while the read is running.
        // Writes are always delivered.
        if (!read || epoch == authEpoch.get()) cb.done(result, failure);
      });
    });
  }

  void close() {
    // Bumping the epoch drops read callbacks that are already posted but not yet run.
    authEpoch.incrementAndGet();
    reads.shutdownNow();
    writes.shutdownNow();
    if (waiting != null && waiting.isShowing()) waiting.dismiss();
  }

  String baseUrl = "";
  String token = "";
  boolean demo = false;
  final DemoStore store = new DemoStore();

  /**
   * Takes alternating keys and values, so json("httpStatus", 401) gives {"httpStatus":401}. Each
   * key must be a String, or the cast throws.
   */
  static JSONObject json(Object... values) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
    } catch (JSONException impossible) {
      throw new IllegalArgumentException(impossible);
    }
    return out;
  }

}
