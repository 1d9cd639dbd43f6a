/*
 * Serves an in-memory imitation of the school backend, seeded with one demo school, one session
 * and sample students, staff, fees, payroll, marks, timetable and attendance. Records live in JSON
 * arrays keyed by kind, or by "session:kind" for sessions other than demo-session, and each entry
 * is wrapped as id, version and data. The synchronized call method routes each request by path and
 * method, reading and writing these arrays and the approvals queue. The role fixed in BuildConfig
 * decides the bootstrap user, how student reads are filtered and whether teacher edits wait for
 * approval.
 */
package com.calralia.pathsala;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoStore {
    /**
     * Maps a kind, or a session-prefixed kind, to its entries; entries are only created through
     * add, so every stored id is a seeded literal or a random UUID and never empty.
     */
    private final Map<String, JSONArray> records = new HashMap<>();
    /**
     * Change requests with kind, payload, optional target_id and status; only the summary and
     * approval routes read it.
     */
    private final JSONArray approvals = new JSONArray();
    private final JSONArray sessions = new JSONArray().put(Api.json("id", "demo-session", "name", "2026-2027"));
    private final JSONArray accounts = new JSONArray();
    private JSONObject school = Api.json("id", "demo-school", "code", "GREENWOOD", "name", "Greenwood Public School", "profile", Api.json("fullName", "Ritesh Sharma", "email", "owner@example.com", "contacts", "98765 43210"));

    DemoStore() {
        add("students", "s1", Api.json("fullName", "Aarav Sharma", "admissionNo", "GPS-2026-001", "fatherName", "Rajesh Sharma", "motherName", "Priya Sharma", "rollNo", "01", "contacts", "98765 43210", "className", "8", "section", "A", "address", "12, Park Road, Lucknow"));
        add("students", "s2", Api.json("fullName", "Ananya Verma", "admissionNo", "GPS-2026-002", "fatherName", "Amit Verma", "motherName", "Neha Verma", "rollNo", "02", "contacts", "98765 43211", "className", "8", "section", "A", "address", "Gomti Nagar, Lucknow"));
        add("students", "s3", Api.json("fullName", "Kabir Singh", "admissionNo", "GPS-2026-003", "rollNo", "03", "contacts", "98765 43212", "className", "9", "section", "B"));
        add("staff", "t1", Api.json("fullName", "Meera Joshi", "staffType", "teacher", "contacts", "98765 44001", "email", "meera@example.com"));
        add("staff", "t2", Api.json("fullName", "Vikram Das", "staffType", "employee", "contacts", "98765 44002"));
        add("fees", "f1", Api.json("studentId", "s1", "feeType", "Tuition", "entryType", "charge", "amount", 18000, "date", "2026-09-01"));
        add("fees", "f2", Api.json("studentId", "s1", "feeType", "Tuition", "entryType", "payment", "amount", 12000, "date", "2026-09-04"));
        add("fees", "f3", Api.json("studentId", "s2", "feeType", "Tuition", "entryType", "charge", "amount", 18000, "date", "2026-09-01"));
        add("fees", "f4", Api.json("studentId", "s2", "feeType", "Tuition", "entryType", "payment", "amount", 18000, "date", "2026-09-05"));
        add("payroll", "p1", Api.json("staffId", "t1", "amount", 18000, "month", "2026-09", "date", "2026-09-08"));
        add("expenses", "e1", Api.json("name", "Electricity & maintenance", "amount", 2800, "date", "2026-09-08"));
        add("feeTypes", "ft1", Api.json("name", "Tuition", "amount", 18000, "className", "8"));
        add("salaryStructures", "ss1", Api.json("staffId", "t1", "name", "Monthly salary", "amount", 18000));
        add("timetable", "tt1", Api.json("className", "8", "section", "A", "day", "Monday", "subject", "Mathematics", "startTime", "09:00", "endTime", "09:45", "teacher", "Meera Joshi", "room", "Room 8A"));
        add("timetable", "tt2", Api.json("className", "8", "section", "A", "day", "Monday", "subject", "Science", "startTime", "09:45", "endTime", "10:30", "teacher", "Meera Joshi", "room", "Science lab"));
        add("marks", "m1", Api.json("studentId", "s1", "exam", "Unit Test 1", "subject", "Mathematics", "score", 46, "maximum", 50, "date", "2026-09-07"));
        add("marks", "half1", Api.json("studentId", "s1", "exam", "Half Yearly", "subject", "Mathematics", "score", 82, "maximum", 100, "date", "2026-09-10"));
        add("marks", "half2", Api.json("studentId", "s1", "exam", "Half Yearly", "subject", "Science", "score", 88, "maximum", 100, "date", "2026-09-10"));
        add("marks", "m2", Api.json("studentId", "s1", "exam", "Unit Test 1", "subject", "Science", "score", 43, "maximum", 50, "date", "2026-09-08"));
        // Seeds ten attendance days for s1 with zero-padded day numbers: day 4 is absent, day 6 a
        // holiday and the other eight present. Locale.US keeps the digits ASCII.
        for (int day = 1; day <= 10; day++) add("attendance", "a" + day, Api.json("studentId", "s1", "date", String.format(Locale.US, "2026-09-%02d", day), "status", day == 4 ? "absent" : day == 6 ? "holiday" : "present"));
        // The seeded request has no target_id, so approving it appends a new marks record rather
        // than replacing one.
        approvals.put(Api.json("id", "r1", "kind", "marks", "payload", Api.json("studentId", "s2", "exam", "Unit Test 1", "subject", "English", "score", 44, "maximum", 50), "requester", "Meera Joshi", "status", "pending", "requested_by", "demo-user"));
    }

    /**
     * Creates the array on first use, so reading an unknown kind yields an empty list and leaves
     * an empty entry in the map.
     */
    private JSONArray list(String kind) {
        if (!records.containsKey(kind)) records.put(kind, new JSONArray());
        return records.get(kind);
    }

    /**
     * Wraps data in the stored envelope starting at version 1; save raises the version on later
     * replacements.
     */
    private void add(String kind, String id, JSONObject data) {
        list(kind).put(Api.json("id", id, "version", 1, "data", data));
    }

    /**
     * Synchronized because every route reads or mutates the shared arrays; routes that return
     * stored arrays copy them by reparsing their toString.
     */
    synchronized JSONObject call(String method, String path, JSONObject body) throws Exception {
        String role = BuildConfig.ROLE;
        // The student and teacher roles get the seeded s1 and t1 names and any other role gets the
        // owner profile name; studentId is always s1, which the student filters below assume.
        if (path.equals("/bootstrap")) return Api.json("school", new JSONObject(school.toString()), "sessions", new JSONArray(sessions.toString()), "user", Api.json("id", "demo-user", "name", role.equals("student") ? "Aarav Sharma" : role.equals("teacher") ? "Meera Joshi" : "Ritesh Sharma", "role", role, "studentId", "s1"));
        // Any method replaces the school: the whole body becomes the profile and its name field
        // the school name, while id and code stay fixed.
        if (path.equals("/school")) { school = Api.json("id", "demo-school", "code", "GREENWOOD", "name", body.optString("name"), "profile", body); return Api.json("ok", true); }
        // Sessions are only appended, each with a random id, so posting the same name twice
        // creates two sessions.
        if (path.equals("/sessions")) { sessions.put(Api.json("id", UUID.randomUUID().toString(), "name", body.optString("name"))); return Api.json("ok", true); }
        // GET returns a copy; every other method appends the body unchanged.
        if (path.equals("/accounts")) { if (method.equals("GET")) return Api.json("items", new JSONArray(accounts.toString())); accounts.put(body); return Api.json("ok", true); }
        // A leading slash makes parts[0] empty, so for /x/S/records/fees/f1 parts[2] is the
        // session S, parts[4] the kind and parts[5] the record id; shorter paths fall back to
        // demo-session.
        String[] parts = path.split("/");
        String session = parts.length > 2 ? parts[2] : "demo-session";
        if (path.endsWith("/summary")) {
            double collection = 0, salary = 0, expenses = 0, balance = 0; int teachers = 0, employees = 0, pending = 0;
            // Only demo-session has figures; any other session gets zeros, and the loops below
            // read only the unprefixed lists.
            if (!session.equals("demo-session")) return Api.json("collection", 0, "salary", 0, "expenses", 0, "profit", 0, "outstanding", 0, "students", 0, "teachers", 0, "employees", 0, "pending", 0);
            // Payments add to collection, while outstanding adds charges and subtracts every other
            // entry type. Seeded charges of 18000 and 18000 and payments of 12000 and 18000 give a
            // collection of 30000 and an outstanding balance of 6000.
            for (int i = 0; i < list("fees").length(); i++) { JSONObject d = list("fees").getJSONObject(i).getJSONObject("data"); double amount = d.optDouble("amount"); String type = d.optString("entryType"); if (type.equals("payment")) collection += amount; balance += type.equals("charge") ? amount : -amount; }
            for (int i = 0; i < list("payroll").length(); i++) salary += list("payroll").getJSONObject(i).getJSONObject("data").optDouble("amount");
            for (int i = 0; i < list("expenses").length(); i++) expenses += list("expenses").getJSONObject(i).getJSONObject("data").optDouble("amount");
            // Any staffType other than teacher, including a missing one, counts as an employee.
            for (int i = 0; i < list("staff").length(); i++) { if (list("staff").getJSONObject(i).getJSONObject("data").optString("staffType").equals("teacher")) teachers++; else employees++; }
            for (int i = 0; i < approvals.length(); i++) if (approvals.getJSONObject(i).optString("status").equals("pending")) pending++;
            // Profit is collection minus payroll minus expenses; with the seeded 30000, 18000 and
            // 2800 it is 9200.
            return Api.json("collection", collection, "salary", salary, "expenses", expenses, "profit", collection - salary - expenses, "outstanding", balance, "students", list("students").length(), "teachers", teachers, "employees", employees, "pending", pending);
        }
        if (path.contains("/approvals")) {
            // Non-demo sessions see no approvals, even requests queued under their prefixed kind.
            if (method.equals("GET")) return Api.json("items", session.equals("demo-session") ? new JSONArray(approvals.toString()) : new JSONArray());
            // For a review, parts[4] is the approval id. A request that is no longer pending
            // throws, so each one is decided once, and an unknown id changes nothing but still
            // returns ok. Only an approved decision writes the payload: into the stored kind,
            // which may carry a session prefix, over target_id, or as a new record when target_id
            // is empty.
            for (int i = 0; i < approvals.length(); i++) { JSONObject a = approvals.getJSONObject(i); if (a.optString("id").equals(parts[4])) { if (!a.optString("status").equals("pending")) throw new Exception("Already reviewed"); a.put("status", body.optString("decision")); a.put("reason", body.optString("reason")); if (body.optString("decision").equals("approved")) save(a.optString("kind"), a.optJSONObject("payload"), a.optString("target_id", "")); } }
            return Api.json("ok", true);
        }
        if (path.contains("/records/")) {
            // The demo session uses the bare kind; other sessions get separate lists under a
            // "session:kind" key.
            String kind = parts[4], key = session.equals("demo-session") ? kind : session + ":" + kind;
            // withName adds relatedName to a copy, so no stored record leaves the lock.
            if (method.equals("GET")) { JSONArray filtered = new JSONArray(); for (int i = 0; i < list(key).length(); i++) { JSONObject r = list(key).getJSONObject(i); if (!role.equals("student") || (kind.equals("timetable") ? r.getJSONObject("data").optString("className").equals("8") && r.getJSONObject("data").optString("section").equals("A") : kind.equals("students") ? r.optString("id").equals("s1") : r.getJSONObject("data").optString("studentId").equals("s1"))) filtered.put(withName(new JSONObject(r.toString()))); } return Api.json("items", filtered); }
            // A missing id segment becomes empty, which save treats as a create.
            String id = parts.length > 5 ? parts[5] : "";
            // Teacher changes to students or marks are queued instead of saved, keeping the
            // prefixed key and target id so that approval later writes to the same place; the
            // caller gets status pending.
            if (role.equals("teacher") && (kind.equals("students") || kind.equals("marks"))) { approvals.put(Api.json("id", UUID.randomUUID().toString(), "kind", key, "payload", body.getJSONObject("data"), "target_id", id, "requester", "Meera Joshi", "status", "pending")); return Api.json("status", "pending"); }
            // Other roles and kinds write immediately; the body must carry a data object or
            // getJSONObject throws.
            save(key, body.getJSONObject("data"), id); return Api.json("status", "saved");
        }
        // Unmatched paths succeed with no effect.
        return Api.json("ok", true);
    }

    /**
     * Looks up studentId, else staffId, in the unprefixed students and staff lists and copies that
     * record's fullName as relatedName. With neither field the id is empty and matches nothing. If
     * both lists matched, the staff name would win because staff is scanned last.
     */
    private JSONObject withName(JSONObject record) throws Exception {
        JSONObject d = record.getJSONObject("data");
        String id = d.optString("studentId", d.optString("staffId"));
        for (String kind : new String[]{"students", "staff"}) for (int i = 0; i < list(kind).length(); i++) { JSONObject r = list(kind).getJSONObject(i); if (r.optString("id").equals(id)) record.put("relatedName", r.getJSONObject("data").optString("fullName")); }
        return record;
    }

    /**
     * Replaces data and increments version when a record with the given id exists; an empty or
     * unknown id appends a new record under a fresh UUID, so the requested id is not kept.
     */
    private void save(String kind, JSONObject data, String id) throws Exception {
        if (!id.isEmpty()) for (int i = 0; i < list(kind).length(); i++) { JSONObject r = list(kind).getJSONObject(i); if (r.optString("id").equals(id)) { r.put("data", data); r.put("version", r.optInt("version") + 1); return; } }
        add(kind, UUID.randomUUID().toString(), data);
    }
}
