/*
 * Runs the whole school app in one activity. Each screen method rebuilds the window in code
 * through screen(), and buttons move between screens by calling one another. Every server request
 * goes through call(), which passes a successful answer to a callback, shows a failure as a toast
 * and returns to sign-in on a 401. Sign-in runs signIn, then verify, then verified, then
 * bootstrap, which loads the school, user and sessions and opens home. The chosen sessionId then
 * scopes every records, summary and approvals path. capture, photo and portrait carry photo state
 * from form() to onActivityResult.
 */
package com.calralia.pathsala;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start. Every screen is built in code; one Api and one photo loader serve them all for
 * the activity's life.
 */
public final class MainActivity extends Activity {
  /**
   * Lets attempt run code that throws checked exceptions, such as JSONException, from inside a
   * click lambda.
   */
  interface Step { void run() throws Exception; }
  /**
   * Receives a successful answer from call(); anything it throws is caught by attempt and shown as
   * a toast.
   */
  interface Next { void with(JSONObject response) throws Exception; }

  /**
   * Request codes for startActivityForResult. onActivityResult checks only for TAKE_PHOTO, so any
   * other code is read as a picked content URI.
   */
  private static final int TAKE_PHOTO = 1, CHOOSE_PHOTO = 2;
  /**
   * Each kind is both a button label and the last segment of the records path. KINDS[i] pairs with
   * FIELDS[i], so the two arrays must keep the same length and order.
   */
  private static final String[] KINDS = { "students", "staff", "fees", "payroll", "expenses", "feeTypes",
      "salaryStructures", "timetable", "marks", "attendance" };
  /** The fields of each kind, in the order of KINDS. */
  private static final String[][] FIELDS = {
      { "fullName", "admissionNo", "fatherName", "motherName", "rollNo", "contacts", "className", "section", "address" },
      { "fullName", "staffType", "contacts", "email" },
      { "studentId", "feeType", "entryType", "amount", "date" },
      { "staffId", "amount", "month", "date" },
      { "name", "amount", "date" },
      { "name", "amount", "className" },
      { "staffId", "name", "amount" },
      { "className", "section", "day", "subject", "startTime", "endTime", "teacher", "room" },
      { "studentId", "exam", "subject", "score", "maximum", "date" },
      { "studentId", "date", "status" } };
  /**
   * read() stores these fields as doubles. A blank or non-numeric entry makes parseDouble throw,
   * so the save stops with a toast and nothing is sent.
   */
  private static final List<String> NUMBERS = Arrays.asList("amount", "score", "maximum");
  /**
   * Keys listed on the home screen in this order; a key missing from the answer shows as 0.
   */
  private static final String[] SUMMARY = { "collection", "salary", "expenses", "profit", "outstanding",
      "students", "teachers", "employees", "pending" };

  /**
   * Both are closed in onDestroy. The api's baseUrl, token and demo flag are set by the
   * saved-session restore, sign-in and sign-out.
   */
  private final Api api = new Api();
  private final StudentPhotoLoader photos = new StudentPhotoLoader();
  /**
   * bootstrap replaces these from the /bootstrap answer; until then they are empty, so opt lookups
   * give blanks.
   */
  private JSONObject school = new JSONObject();
  private JSONObject user = new JSONObject();
  private JSONArray sessions = new JSONArray();
  /**
   * Empty until bootstrap picks a session. It is kept across bootstrap calls, so a reload stays on
   * the same session, and signedOut clears it.
   */
  private String sessionId = "";
  private String sessionName = "";
  /**
   * The camera's output file, held from the launch of a capture until its result. Its name is kept
   * across recreation through onSaveInstanceState.
   */
  private File capture;
  /** The open student form's photo, as a data URI, and where the form shows it. */
  private String photo = "";
  private LinearLayout portrait;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    SchoolMessagingService.channel(this);
    // On Android 13 and later, notification permission must be requested at run time; earlier
    // versions have no such runtime request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
    }
    api.attach(this);
    // Restores the pending camera file when the activity is recreated during a capture. restore
    // can return null, and onActivityResult then treats the capture as having no photo.
    if (state != null) capture = PhotoFiles.restore(this, state.getString("capture", ""));
    JSONObject saved = new SessionVault(this).read();
    // With no saved session the sign-in screen opens. Otherwise the saved server and token are
    // reused without signing in again.
    if (saved == null) { signIn(); return; }
    api.baseUrl = saved.optString("server");
    api.token = saved.optString("token");
    // A launch from a notification may carry alertUserId, naming the student to switch to before
    // loading.
    open(getIntent().getStringExtra("alertUserId"));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current. Only intents that carry alertUserId reload the app.
    setIntent(intent);
    if (intent.hasExtra("alertUserId")) open(intent.getStringExtra("alertUserId"));
  }

  /** An alert for another of this device's students switches to that student first. */
  private void open(String alertUserId) {
    // With no alert the app loads at once. With an alert, the switch must succeed before bootstrap
    // runs as the new user.
    if (alertUserId == null) bootstrap();
    else call("POST", "/family/switch", Api.json("userId", alertUserId), switched -> bootstrap());
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Only the file name is stored; onCreate rebuilds the File through PhotoFiles.restore.
    if (capture != null) state.putString("capture", capture.getName());
  }

  @Override protected void onDestroy() {
    api.close();
    photos.close();
    super.onDestroy();
  }

  /**
   * Runs a step and turns any exception, checked or not, into a long toast of its message.
   */
  private void attempt(Step step) {
    try {
      step.run();
    } catch (Exception error) {
      toast(error.getMessage());
    }
  }

  /** Shows the error of a failed call; a 401 answer also ends the saved session. */
  private void call(String method, String path, JSONObject body, Next next) {
    // The 401 check runs before the error check. An expired session therefore clears the vault and
    // shows sign-in, and the error text is still toasted.
    api.call(method, path, body, (response, error) -> {
      if (response != null && response.optInt("httpStatus") == 401) {
        new SessionVault(this).clear();
        signIn();
      }
      // next runs only on success, and attempt catches anything it throws.
      if (error != null) toast(error);
      else attempt(() -> next.with(response));
    });
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Replaces the whole window with a new scrolling column under a heading and returns that column.
   * Every screen method starts here, so the previous screen's views are dropped.
   */
  private LinearLayout screen(String title) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(32, 32, 32, 32);
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(getColor(R.color.school_background));
    scroll.addView(box);
    setContentView(scroll);
    TextView heading = text(box, title);
    heading.setTextSize(22);
    heading.setTextColor(getColor(R.color.school_primary));
    return box;
  }

  private TextView text(LinearLayout box, String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(getColor(R.color.black));
    view.setPadding(8, 8, 8, 8);
    box.addView(view);
    return view;
  }

  /**
   * The hint is the field's only label, and Host.type finds inputs by matching it exactly.
   */
  private EditText field(LinearLayout box, String hint, String value) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setText(value);
    view.setSingleLine();
    box.addView(view);
    return view;
  }

  /**
   * Builds one input per name, filled from values; a missing key gives an empty field. The
   * returned array lines up with names by index, which read() relies on.
   */
  private EditText[] fields(LinearLayout box, String[] names, JSONObject values) {
    EditText[] inputs = new EditText[names.length];
    for (int i = 0; i < names.length; i++) inputs[i] = field(box, names[i], values.optString(names[i]));
    return inputs;
  }

  /** Puts each field's text into values; amount, score and maximum go in as numbers. */
  private static JSONObject read(JSONObject values, String[] names, EditText[] inputs) throws JSONException {
    for (int i = 0; i < names.length; i++) {
      String value = text(inputs[i]);
      // For example, amount "1500" is stored as 1500.0, while a date stays text.
      values.put(names[i], NUMBERS.contains(names[i]) ? (Object) Double.parseDouble(value) : value);
    }
    return values;
  }

  /**
   * Trimmed, so spaces around an entry are neither sent nor parsed.
   */
  private static String text(EditText input) {
    return input.getText().toString().trim();
  }

  /**
   * A full-width button with a 12-pixel top gap. setAllCaps(false) keeps the label exactly as
   * written, which lets Host.click match it.
   */
  private Button button(LinearLayout box, String label, View.OnClickListener click) {
    Button view = new Button(this);
    view.setText(label);
    view.setAllCaps(false);
    view.setTextColor(getColor(R.color.white));
    view.setBackgroundColor(getColor(R.color.school_primary));
    view.setOnClickListener(click);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = 12;
    box.addView(view, params);
    return view;
  }

  private void signIn() {
    LinearLayout box = screen(getString(R.string.app_name));
    EditText code = field(box, "School code", "");
    EditText username = field(box, "Username", "");
    // The password field and its show/hide toggle share a row. Weight 1 gives the field whatever
    // width the eye icon leaves.
    LinearLayout row = new LinearLayout(this);
    box.addView(row);
    EditText password = field(row, "Password", "");
    password.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    ImageButton eye = new ImageButton(this);
    eye.setImageResource(R.drawable.ic_password_show);
    eye.setContentDescription("Show password");
    eye.setOnClickListener(v -> {
      // A null transformation means the text is visible. Each click flips between masked and plain
      // text and updates the icon and description to match.
      boolean hidden = password.getTransformationMethod() != null;
      password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
      eye.setImageResource(hidden ? R.drawable.ic_password_hide : R.drawable.ic_password_show);
      eye.setContentDescription(hidden ? "Hide password" : "Show password");
    });
    row.addView(eye);
    // The login answer goes to verify, which either asks for the SMS code or goes straight to
    // verification.
    button(box, "Sign in", v -> call("POST", "/auth/login", Api.json("schoolCode", text(code),
        "username", text(username), "password", text(password)), this::verify));
    // Demo mode skips sign-in. api.demo stays set until signedOut clears it.
    button(box, "Try demo", v -> {
      api.demo = true;
      bootstrap();
    });
  }

  private void verify(JSONObject login) {
    String challengeId = login.optString("challengeId");
    // When the login answer says autoVerified, verification is sent with the challenge id alone
    // and no code.
    if (login.optBoolean("autoVerified")) { verified(Api.json("challengeId", challengeId)); return; }
    LinearLayout box = screen("Verify your mobile");
    text(box, "Enter the code sent to " + login.optString("mobile"));
    EditText code = field(box, "Code", "");
    code.setInputType(InputType.TYPE_CLASS_NUMBER);
    // The challenge id from this login ties the entered code to this sign-in attempt.
    // FirebaseOnlyApiTest shows that an older challenge is refused once a newer login exists.
    button(box, "Verify", v -> verified(Api.json("challengeId", challengeId, "code", text(code))));
    button(box, "Resend code", v -> call("POST", "/auth/resend", Api.json("challengeId", challengeId),
        sent -> toast("Code sent again to " + login.optString("mobile"))));
    button(box, "Back", v -> signIn());
  }

  private void verified(JSONObject body) {
    call("POST", "/auth/verify", body, done -> {
      // The token is saved with the current server before bootstrap runs, so the next onCreate can
      // skip sign-in.
      new SessionVault(this).save(api.baseUrl, done.getString("token"));
      api.token = done.getString("token");
      bootstrap();
    });
  }

  /** Keeps the chosen session when it still exists, else takes the first. */
  private void bootstrap() {
    call("GET", "/bootstrap", Api.json(), data -> {
      school = data.getJSONObject("school");
      user = data.getJSONObject("user");
      sessions = data.getJSONArray("sessions");
      // Starts with the first session and switches to the one whose id matches sessionId, if any.
      // An empty sessions array makes getJSONObject(0) throw, and attempt reports that as a toast.
      JSONObject chosen = sessions.getJSONObject(0);
      for (int i = 0; i < sessions.length(); i++) {
        if (sessions.getJSONObject(i).optString("id").equals(sessionId)) chosen = sessions.getJSONObject(i);
      }
      sessionId = chosen.optString("id");
      sessionName = chosen.optString("name");
      // In live mode a student account registers this device's push token, read from the
      // school_push preferences (empty if none). The answer is ignored.
      if (!api.demo && user.optString("role").equals("student")) {
        call("POST", "/family/link", Api.json("pushToken",
            getSharedPreferences("school_push", MODE_PRIVATE).getString("token", "")), linked -> { });
      }
      home();
    });
  }

  private void home() {
    LinearLayout box = screen(school.optString("name"));
    text(box, user.optString("name") + " · " + user.optString("role"));
    // Shows the session name at once; the figures are added when the summary answer arrives.
    TextView figures = text(box, "Session " + sessionName);
    call("GET", "/sessions/" + sessionId + "/summary", Api.json(), summary -> {
      StringBuilder lines = new StringBuilder("Session " + sessionName);
      DecimalFormat number = new DecimalFormat("#,##0.##");
      // The format prints at most two decimals with grouping, so 1234.5 prints as 1,234.5 and
      // 30000 as 30,000.
      for (String name : SUMMARY) lines.append('\n').append(name).append(": ").append(number.format(summary.optDouble(name, 0)));
      figures.setText(lines);
    });
    // One button per session, with the current one ticked. Choosing a session only changes
    // sessionId and redraws home; it does not run bootstrap again.
    for (int i = 0; i < sessions.length(); i++) {
      JSONObject session = sessions.optJSONObject(i);
      String id = session.optString("id");
      button(box, (id.equals(sessionId) ? "✓ " : "") + "Session " + session.optString("name"), v -> {
        sessionId = id;
        sessionName = session.optString("name");
        home();
      });
    }
    EditText name = field(box, "New session name", "");
    // Reloads through bootstrap so the new session appears in the list.
    button(box, "Add session", v -> call("POST", "/sessions", Api.json("name", text(name)), added -> bootstrap()));
    // Each iteration captures its own kind and field list, so each button opens its own kind.
    for (int i = 0; i < KINDS.length; i++) {
      String kind = KINDS[i];
      String[] names = FIELDS[i];
      button(box, kind, v -> records(kind, names));
    }
    button(box, "Approvals", v -> approvals());
    button(box, "Accounts", v -> accounts());
    button(box, "School profile", v -> profile());
    button(box, "Sign out", v -> signOut());
  }

  /**
   * Reads sessionId when the request is built, so the path follows the session chosen at that
   * moment.
   */
  private String recordsPath(String kind) {
    return "/sessions/" + sessionId + "/records/" + kind;
  }

  private void records(String kind, String[] names) {
    LinearLayout box = screen(kind);
    button(box, "Add", v -> form(kind, names, null));
    // Only attendance gets a date field. It is filled with today's date in ISO form, and its text
    // picks the day to export.
    if (kind.equals("attendance")) {
      EditText date = field(box, "Date", LocalDate.now().toString());
      button(box, "Export PDF", v -> exportAttendance(text(date)));
    }
    button(box, "Back", v -> home());
    // Rows are added below the buttons when the list arrives. Tapping a row opens the edit form
    // for that record.
    call("GET", recordsPath(kind), Api.json(), list -> {
      JSONArray items = list.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject record = items.getJSONObject(i);
        JSONObject data = record.getJSONObject("data");
        LinearLayout row = new LinearLayout(this);
        row.setBackgroundColor(getColor(R.color.school_soft));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 8;
        box.addView(row, params);
        if (kind.equals("students")) {
          row.addView(new StudentPhotoView(this, photos, data.optString("photo"), data.optString("fullName"), true),
              new LinearLayout.LayoutParams(105, 135));
        }
        // The line starts with relatedName and adds each non-empty field in FIELDS order, joined
        // by " · ". For example, an empty relatedName with name "A" and amount "5" gives "A · 5".
        StringBuilder line = new StringBuilder(record.optString("relatedName"));
        for (String name : names) {
          if (!data.optString(name).isEmpty()) line.append(line.length() > 0 ? " · " : "").append(data.optString(name));
        }
        text(row, line.toString());
        row.setOnClickListener(v -> form(kind, names, record));
      }
    });
  }

  /** A new record when record is null, else an edit of it; other keys of its data are kept. */
  private void form(String kind, String[] names, JSONObject record) {
    // For an edit, data is the record's own object. Save works on a copy built from its text, so
    // leaving the form without saving changes nothing.
    JSONObject data = record == null ? new JSONObject() : record.optJSONObject("data");
    LinearLayout box = screen((record == null ? "New " : "Edit ") + kind);
    EditText[] inputs = fields(box, names, data);
    if (kind.equals("students")) {
      // Resets the photo to this record's photo, or to empty for a new record, so a previous
      // form's picture is not carried over.
      photo = data.optString("photo");
      portrait = new LinearLayout(this);
      box.addView(portrait);
      showPhoto();
      button(box, "Take photo", v -> attempt(() -> {
        // Each shot gets a new capture file. The camera receives it as a content URI with write
        // permission.
        capture = PhotoFiles.create(this);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, shared(capture))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), TAKE_PHOTO);
      }));
      button(box, "Choose photo", v -> startActivityForResult(
          new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CHOOSE_PHOTO));
      // Only a saved student has an id to total fees, marks and attendance against.
      if (record != null) totals(box, record.optString("id"));
    }
    button(box, "Save", v -> attempt(() -> {
      // The copy starts from the full data, so keys not shown on the form are kept.
      JSONObject changed = read(new JSONObject(data.toString()), names, inputs);
      // A student save always sends the current photo; if it was not changed, the stored one is
      // sent again.
      if (kind.equals("students")) changed.put("photo", photo);
      // A new record is POSTed to the kind's path; an edit is POSTed to that path plus the record
      // id.
      call("POST", recordsPath(kind) + (record == null ? "" : "/" + record.optString("id")), Api.json("data", changed),
          saved -> {
            // A "pending" status means the change waits for approval instead of being applied.
            toast(saved.optString("status").equals("pending") ? "Sent for approval" : "Saved");
            records(kind, names);
          });
    }));
    button(box, "Back", v -> records(kind, names));
  }

  /**
   * Clears the form's portrait and redraws it at 210 by 270 from the photo field. Runs when the
   * form opens and after each new picture.
   */
  private void showPhoto() {
    portrait.removeAllViews();
    portrait.addView(new StudentPhotoView(this, photos, photo, "", false), new LinearLayout.LayoutParams(210, 270));
  }

  /**
   * Gives a content URI for an app file under the authority APPLICATION_ID + ".files". Used for
   * both the camera output and the PDF share.
   */
  private Uri shared(File file) {
    return FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".files", file);
  }

  /** The camera's file is read on success and discarded after either result. */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    attempt(() -> {
      try {
        // A camera result is read from the capture file, not from the result intent; a picker
        // result is the intent's data URI. Either can be null, for example after recreation or
        // when nothing was chosen.
        Uri source = request == TAKE_PHOTO ? (capture == null ? null : shared(capture))
            : data == null ? null : data.getData();
        // A cancelled or empty result leaves photo unchanged, but the finally block still discards
        // the capture file.
        if (result != RESULT_OK || source == null) return;
        Bitmap bitmap = PhotoFiles.read(this, source);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Re-encodes the image as JPEG at quality 90 and stores it as a data URI with unwrapped
        // base64, the form the student record's photo field holds.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        photo = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        // portrait stays null until a student form has been built.
        if (portrait != null) showPhoto();
      } finally {
        // After a camera result the file is deleted whatever the outcome, and capture is cleared
        // so onSaveInstanceState no longer records its name.
        if (request == TAKE_PHOTO) {
          PhotoFiles.discard(capture);
          capture = null;
        }
      }
    });
  }

  /** The data of records in list whose studentId is the given one. */
  private static List<JSONObject> forStudent(JSONObject list, String studentId) {
    List<JSONObject> mine = new ArrayList<>();
    JSONArray items = list.optJSONArray("items");
    // A missing items array gives an empty list.
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject data = items.optJSONObject(i).optJSONObject("data");
      if (data.optString("studentId").equals(studentId)) mine.add(data);
    }
    return mine;
  }

  private void totals(LinearLayout box, String studentId) {
    TextView view = text(box, "");
    // The three lists are fetched one after another, each from the previous answer's callback, so
    // all three are present when the text is built. A failure at any step ends the chain with a
    // toast.
    call("GET", recordsPath("fees"), Api.json(), fees -> call("GET", recordsPath("marks"), Api.json(),
        marks -> call("GET", recordsPath("attendance"), Api.json(), attendance -> {
          StudentTotals totals = new StudentTotals();
          // Numbers missing from a record count as 0.
          for (JSONObject fee : forStudent(fees, studentId)) totals.addFee(fee.optString("entryType"), fee.optDouble("amount", 0));
          for (JSONObject mark : forStudent(marks, studentId)) totals.addMarks(mark.optDouble("score", 0), mark.optDouble("maximum", 0));
          for (JSONObject day : forStudent(attendance, studentId)) totals.addAttendance(day.optString("status"));
          // Locale.US fixes the decimal point. The larger of credit() and pending() is divided by
          // 100 and shown to two places, so pending 150000 with no credit reads "Fees pending
          // 1500.00".
          view.setText(String.format(Locale.US, "%s %.2f\nMarks %.1f%%\nAttendance %.1f%%",
              totals.credit() > 0 ? "Credit" : "Fees pending",
              Math.max(totals.credit(), totals.pending()) / 100.0,
              totals.marksPercent(), totals.attendancePercent()));
        })));
  }

  /** Every student, with that date's attendance status, into a PDF that is then shared. */
  private void exportAttendance(String date) {
    // Students and attendance are fetched in turn. Each student is matched by record id against
    // attendance studentId, and the last record with exactly this date string sets the status; the
    // status is empty when none matches.
    call("GET", recordsPath("students"), Api.json(), students -> call("GET", recordsPath("attendance"), Api.json(), attendance -> {
      List<AttendancePdf.Student> rows = new ArrayList<>();
      JSONArray items = students.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject data = items.getJSONObject(i).getJSONObject("data");
        String status = "";
        for (JSONObject day : forStudent(attendance, items.getJSONObject(i).optString("id"))) {
          if (day.optString("date").equals(date)) status = day.optString("status");
        }
        rows.add(new AttendancePdf.Student(data.optString("fullName"), data.optString("rollNo"),
            data.optString("className"), data.optString("section"), status));
      }
      // The file has a fixed name in the cache dir, so each export overwrites the last one.
      File file = new File(getCacheDir(), "attendance.pdf");
      // The school must have a profile object; without one getJSONObject throws and the share is
      // never started.
      AttendancePdf.write(file, school.optString("name"), school.getJSONObject("profile").optString("address"),
          sessionName, user.optString("name"), date, "Attendance register", rows);
      // Shares through a chooser with read permission on the content URI, because the PDF sits in
      // app-private storage.
      startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/pdf")
          .putExtra(Intent.EXTRA_STREAM, shared(file))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share attendance"));
    }));
  }

  private void approvals() {
    LinearLayout box = screen("Approvals");
    button(box, "Back", v -> home());
    String path = "/sessions/" + sessionId + "/approvals";
    call("GET", path, Api.json(), list -> {
      JSONArray items = list.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject request = items.getJSONObject(i);
        text(box, request.optString("kind") + " · " + request.optString("requester") + " · "
            + request.optString("status") + "\n" + request.optJSONObject("payload"));
        // Only pending requests get a reason field and the two decision buttons.
        if (!request.optString("status").equals("pending")) continue;
        EditText reason = field(box, "Reason", "");
        // Each button captures its own decision and this request's reason field. The screen
        // reloads after a review.
        for (String decision : new String[] { "approved", "rejected" }) {
          button(box, decision.equals("approved") ? "Approve" : "Reject", v -> call("POST", path + "/" + request.optString("id"),
              Api.json("decision", decision, "reason", text(reason)), reviewed -> approvals()));
        }
      }
    });
  }

  private void accounts() {
    LinearLayout box = screen("Accounts");
    String[] names = { "fullName", "username", "password", "role", "mobile", "studentId" };
    EditText[] inputs = fields(box, names, new JSONObject());
    button(box, "Add account", v -> attempt(() ->
        call("POST", "/accounts", read(new JSONObject(), names, inputs), added -> accounts())));
    button(box, "Back", v -> home());
    call("GET", "/accounts", Api.json(), list -> {
      JSONArray items = list.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject account = items.getJSONObject(i);
        text(box, account.optString("fullName") + " · " + account.optString("username") + " · " + account.optString("role"));
      }
    });
  }

  private void profile() {
    LinearLayout box = screen("School profile");
    String[] names = { "name", "fullName", "email", "contacts", "address" };
    EditText[] inputs = fields(box, names, school.optJSONObject("profile"));
    // The first field shows the school's top-level name, not the profile's, so it matches the home
    // heading.
    inputs[0].setText(school.optString("name"));
    button(box, "Save", v -> attempt(() ->
        call("POST", "/school", read(new JSONObject(), names, inputs), saved -> bootstrap())));
    button(box, "Back", v -> home());
  }

  /** Logs out first in live mode, so a student's device is removed while still signed in. */
  private void signOut() {
    // Sign-out finishes whether logout succeeds or fails, because the callback ignores both the
    // answer and the error.
    if (api.demo) signedOut();
    else api.call("POST", "/auth/logout", Api.json(), (done, error) -> signedOut());
  }

  private void signedOut() {
    // Clears the saved session and resets demo, token and session choice so the next sign-in
    // starts fresh; baseUrl is left as it is.
    new SessionVault(this).clear();
    api.demo = false;
    api.token = "";
    sessionId = "";
    signIn();
  }
}
