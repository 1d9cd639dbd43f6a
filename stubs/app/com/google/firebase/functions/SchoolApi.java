// Stand-in for the school's server behind the "schoolApi" callable, which can't be had: a small
// in-memory replacement. It is seeded with school GREENWOOD and one owner account (username owner,
// password school123, mobile +919876543210), and knows the caller from FirebaseAuth's current user.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SchoolApi {
  private static final Map<String, Object> SCHOOL = new HashMap<>(Map.of("id", "greenwood",
      "code", "GREENWOOD", "name", "Greenwood Public School", "profile", Map.of()));
  private static final List<Object> SESSIONS =
      new ArrayList<>(List.of(Map.of("id", "session-1", "name", "2026-2027")));
  private static final List<Map<String, Object>> ACCOUNTS = new ArrayList<>(List.of(
      account("owner", Map.of("fullName", "Ritesh Sharma", "username", "owner",
          "password", "school123", "role", "owner", "mobile", "+919876543210"))));
  private static final Map<Object, Map<String, Object>> CHALLENGES = new HashMap<>();
  /** Device secret to the accounts it holds, the latest last. */
  private static final Map<Object, List<Object>> DEVICES = new HashMap<>();
  /** "session/kind" to records of {id, version, data}. */
  private static final Map<String, List<Object>> RECORDS = new HashMap<>();

  static synchronized Map<?, ?> answer(Map<?, ?> request) throws FirebaseFunctionsException {
    String method = (String) request.get("method");
    String path = (String) request.get("path");
    Map<?, ?> body = (Map<?, ?>) request.get("body");
    FirebaseAuth auth = FirebaseAuth.getInstance();
    if (path.equals("/auth/login")) {
      Map<String, Object> account = find("username", body.get("username"));
      if (!"GREENWOOD".equals(body.get("schoolCode")) || account == null
          || !account.get("password").equals(body.get("password"))) {
        throw new FirebaseFunctionsException("Wrong school code, username or password",
            Code.PERMISSION_DENIED, null);
      }
      String challengeId = UUID.randomUUID().toString();
      CHALLENGES.put(challengeId, account);
      return Map.of("challengeId", challengeId, "mobile", account.get("mobile"));
    }
    if (path.equals("/auth/resend")) return Map.of("mobile", challenge(body).get("mobile"));
    if (path.equals("/auth/verify")) {
      Map<String, Object> account = challenge(body);
      FirebaseUser phone = auth.getCurrentUser();
      if (phone == null || !account.get("mobile").equals(phone.getPhoneNumber())) {
        throw new FirebaseFunctionsException("Verify " + account.get("mobile") + " first",
            Code.PERMISSION_DENIED, null);
      }
      CHALLENGES.remove(body.get("challengeId"));
      return Map.of("customToken", auth.createCustomToken((String) account.get("id")));
    }
    if (path.equals("/family/restore") || path.equals("/family/switch")) {
      List<Object> held = held(body);
      Object userId = path.equals("/family/switch") ? body.get("userId")
          : held.isEmpty() ? "" : held.get(held.size() - 1);
      if (!held.remove(userId)) {
        throw new FirebaseFunctionsException("This device holds no such account",
            Code.PERMISSION_DENIED, null);
      }
      held.add(userId);
      return Map.of("customToken", auth.createCustomToken((String) userId));
    }
    Map<String, Object> caller =
        auth.getCurrentUser() == null ? null : find("id", auth.getCurrentUser().getUid());
    if (caller == null) throw new FirebaseFunctionsException("Sign in again", Code.UNAUTHENTICATED, null);
    String[] parts = path.split("/");
    if (path.equals("/family/link") || path.equals("/family/remove")) {
      held(body).remove(caller.get("id"));
      if (path.equals("/family/link")) held(body).add(caller.get("id"));
    } else if (path.equals("/bootstrap")) {
      return copy(Map.of("school", SCHOOL, "sessions", SESSIONS, "user", Map.of("id", caller.get("id"),
          "name", caller.get("fullName"), "role", caller.get("role"), "studentId", caller.get("studentId"))));
    } else if (path.equals("/accounts") && method.equals("GET")) {
      List<Object> items = new ArrayList<>();
      for (Map<String, Object> account : ACCOUNTS) {
        Map<String, Object> shown = new HashMap<>(account);
        shown.remove("password");
        items.add(shown);
      }
      return Map.of("items", items);
    } else if (path.equals("/accounts")) {
      ACCOUNTS.add(account(UUID.randomUUID().toString(), body));
    } else if (path.equals("/sessions")) {
      SESSIONS.add(Map.of("id", UUID.randomUUID().toString(), "name", body.get("name")));
    } else if (path.equals("/school")) {
      SCHOOL.put("name", body.get("name"));
      SCHOOL.put("profile", copy(body));
    } else if (parts.length > 4 && parts[3].equals("records")) {
      List<Object> records = RECORDS.computeIfAbsent(parts[2] + "/" + parts[4], key -> new ArrayList<>());
      if (method.equals("GET")) return copy(Map.of("items", records));
      String id = parts.length > 5 ? parts[5] : "";
      for (Object item : records) {
        Map<String, Object> record = cast(item);
        if (record.get("id").equals(id)) {
          record.put("data", copy(body.get("data")));
          record.put("version", (Integer) record.get("version") + 1);
          return Map.of("status", "saved");
        }
      }
      records.add(new HashMap<>(Map.of("id", UUID.randomUUID().toString(), "version", 1,
          "data", copy(body.get("data")))));
      return Map.of("status", "saved");
    }
    return Map.of("ok", true);
  }

  private static Map<String, Object> account(String id, Map<?, ?> fields) {
    Map<String, Object> account = new HashMap<>(Map.of("id", id));
    for (String key : new String[] {"fullName", "username", "password", "role", "mobile", "studentId"}) {
      account.put(key, fields.get(key) == null ? "" : fields.get(key));
    }
    return account;
  }

  private static List<Object> held(Map<?, ?> body) {
    return DEVICES.computeIfAbsent(body.get("deviceSecret"), secret -> new ArrayList<>());
  }

  private static Map<String, Object> find(String key, Object value) {
    for (Map<String, Object> account : ACCOUNTS) if (account.get(key).equals(value)) return account;
    return null;
  }

  private static Map<String, Object> challenge(Map<?, ?> body) throws FirebaseFunctionsException {
    Map<String, Object> account = CHALLENGES.get(body.get("challengeId"));
    if (account == null) {
      throw new FirebaseFunctionsException("This sign-in has ended; sign in again", Code.NOT_FOUND, null);
    }
    return account;
  }

  /** An answer crosses the wire as a copy, so later changes here never reach a caller. */
  @SuppressWarnings("unchecked")
  private static <T> T copy(Object value) {
    if (value instanceof Map) {
      Map<String, Object> out = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) out.put((String) entry.getKey(), copy(entry.getValue()));
      return (T) out;
    }
    if (value instanceof List) {
      List<Object> out = new ArrayList<>();
      for (Object item : (List<?>) value) out.add(copy(item));
      return (T) out;
    }
    return (T) value;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> cast(Object record) {
    return (Map<String, Object>) record;
  }
}
