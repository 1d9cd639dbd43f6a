/*
 * Checks the demo store through the same Api.call path the app uses, with Host.call waiting on the
 * main looper for each answer. The tests cover the summary totals, a save by id that raises a
 * version, sessions keeping separate records, and an approval that can be decided only once.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DemoStore's rules, reached as the app reaches them: through Api.call with demo on. */
@RunWith(RobolectricTestRunner.class)
public class DemoStoreTest {
  /**
   * JUnit builds a new instance for each test, so each test has its own Api.
   */
  private final Api api = new Api();

  private JSONObject call(String method, String path, JSONObject body) {
    // Demo is switched on before every call.
    api.demo = true;
    return Host.call(api, method, path, body);
  }

  /**
   * Returns the item with the given id from the list at path, or null when there is none.
   */
  private JSONObject record(String path, String id) throws Exception {
    JSONArray items = call("GET", path, Api.json()).getJSONArray("items");
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
    return null;
  }

  @Test public void summaryAddsUpTheSampleData() {
    JSONObject summary = call("GET", "/sessions/demo-session/summary", Api.json());
    // The figures check out: profit is collection less salary and expenses, 30000 - 18000 - 2800 =
    // 9200.
    assertEquals("30000 18000 2800 9200 6000 3 1 1 1", String.format("%.0f %.0f %.0f %.0f %.0f %d %d %d %d",
        summary.optDouble("collection"), summary.optDouble("salary"), summary.optDouble("expenses"),
        summary.optDouble("profit"), summary.optDouble("outstanding"), summary.optInt("students"),
        summary.optInt("teachers"), summary.optInt("employees"), summary.optInt("pending")));
  }

  @Test public void saveByIdRaisesTheVersionAndSessionsKeepTheirOwnRecords() throws Exception {
    call("POST", "/sessions/demo-session/records/students/s3", Api.json("data", Api.json("fullName", "Kabir Singh Rathore")));
    JSONObject kabir = record("/sessions/demo-session/records/students", "s3");
    // One save on an existing id leaves that record at version 2.
    assertEquals(2, kabir.getInt("version"));
    assertEquals("Kabir Singh Rathore", kabir.getJSONObject("data").getString("fullName"));
    // A fee record's relatedName is not changed by editing a different student.
    assertEquals("Aarav Sharma", record("/sessions/demo-session/records/fees", "f1").getString("relatedName"));

    // A session with no sample data starts empty. One add gives one item there, the demo session
    // keeps its three students, and the new session's collection is 0.
    call("POST", "/sessions/next/records/students", Api.json("data", Api.json("fullName", "Riya Sen")));
    assertEquals(1, call("GET", "/sessions/next/records/students", Api.json()).getJSONArray("items").length());
    assertEquals(3, call("GET", "/sessions/demo-session/records/students", Api.json()).getJSONArray("items").length());
    assertEquals(0, call("GET", "/sessions/next/summary", Api.json()).getInt("collection"));
  }

  @Test public void anApprovalIsReviewedOnce() throws Exception {
    String path = "/sessions/demo-session/approvals/r1";
    // Approving r1 applies its payload, which appears as the last marks record.
    call("POST", path, Api.json("decision", "approved", "reason", ""));
    JSONArray marks = call("GET", "/sessions/demo-session/records/marks", Api.json()).getJSONArray("items");
    assertEquals("English", marks.getJSONObject(marks.length() - 1).getJSONObject("data").getString("subject"));
    // A second decision on the same request is refused with an error.
    assertEquals("Already reviewed", call("POST", path, Api.json("decision", "rejected", "reason", "")).getString("error"));
  }
}
