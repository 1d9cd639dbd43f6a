/*
 * Forwards app requests to the schoolApi callable function and adds Firebase Auth sign-in around
 * them. Phone login takes three calls: /auth/login gets a challenge and mobile from the backend
 * and sends an SMS, /auth/resend optionally repeats it, and /auth/verify signs in with the phone
 * credential and then exchanges the challenge for a custom token. Family paths carry a random
 * per-device secret kept in SessionVault, which also lets a cached student role restore its
 * session at bootstrap. Every call blocks in Tasks.await, so call must run off the main thread,
 * after attach has supplied the activity and cached role.
 */
package com.calralia.pathsala;

import android.app.Activity;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FirebaseOnlyApi {
    private Activity activity;
    /**
     * Last role confirmed by bootstrap, mirrored in the pathsala_role preferences; empty means
     * unknown.
     */
    private String activeRole = "";
    /**
     * Phone sign-in state: login and the UI-thread verification callbacks set it, resend and
     * verify check it, and a successful verify clears it.
     */
    private String verificationId = "";
    private String mobile = "";
    private String challenge = "";
    private PhoneAuthCredential automatic;
    private PhoneAuthProvider.ForceResendingToken resendToken;

    /**
     * Loads the cached role so a restarted app can restore a student session before any bootstrap
     * succeeds.
     */
    void attach(Activity newActivity) {
        activity = newActivity;
        activeRole = newActivity.getSharedPreferences("pathsala_role", Activity.MODE_PRIVATE)
                .getString("role", "");
    }

    /**
     * Returns the stored secret, or else makes one from 32 random bytes written as 64 lowercase
     * hex digits and stores it; b & 255 turns a byte of -1 into ff instead of a sign-extended
     * value.
     */
    private String deviceSecret() throws Exception {
        SessionVault vault = new SessionVault(activity, "family_device");
        JSONObject saved = vault.read();
        if (saved != null) return saved.getString("token");
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder secret = new StringBuilder();
        for (byte b : bytes) secret.append(String.format(Locale.ROOT, "%02x", b & 255));
        vault.save("family", secret.toString());
        return secret.toString();
    }

    /**
     * Sends method, path and body to schoolApi in asia-southeast1 and waits at most 60 seconds; a
     * failure or timeout surfaces as the exception from Tasks.await, and the returned data must be
     * a map.
     */
    private JSONObject cloud(String method, String path, JSONObject body) throws Exception {
        Map<String, Object> input = new HashMap<>();
        input.put("method", method);
        input.put("path", path);
        input.put("body", map(body == null ? new JSONObject() : body));
        Object data = Tasks.await(FirebaseFunctions
                .getInstance("asia-southeast1")
                .getHttpsCallable("schoolApi")
                .call(input), 60, TimeUnit.SECONDS).getData();
        return new JSONObject((Map<?, ?>) data);
    }

    /**
     * Recursively turns org.json values into maps, lists and null so the callable receives plain
     * Java types.
     */
    private static Map<String, Object> map(JSONObject value) throws JSONException {
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, convert(value.get(key)));
        }
        return result;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) return map((JSONObject) value);
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) list.add(convert(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes null; other values pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    JSONObject call(String method, String path, JSONObject body) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (path.startsWith("/family/")) {
            // Adds the secret to the caller's body, which must not be null.
            body.put("deviceSecret", deviceSecret());
            JSONObject result = cloud(method, path, body);
            if (path.equals("/family/switch")) {
                // The switch response carries a custom token; signing in with it changes the
                // Firebase user, and the token itself is not returned.
                Tasks.await(auth.signInWithCustomToken(result.getString("customToken")), 30, TimeUnit.SECONDS);
                return Api.json("ok", true);
            }
            return result;
        }
        if (path.equals("/auth/login")) {
            // Signing out and resetting before the backend call keeps an earlier user or an
            // unfinished verification out of this attempt.
            auth.signOut();
            verificationId = "";
            automatic = null;
            resendToken = null;
            JSONObject response = cloud(method, path, body);
            mobile = response.getString("mobile");
            challenge = response.getString("challengeId");
            // Blocks until a code is sent or the phone is verified automatically.
            sendSms(false);
            // True means no code entry is needed, because verify will use the automatic
            // credential.
            response.put("autoVerified", automatic != null);
            return response;
        }
        if (path.equals("/auth/resend")) {
            // Only the challenge from the latest login can be resent; after a verify it is empty,
            // so this throws.
            if (!challenge.equals(body.optString("challengeId"))) throw new IllegalStateException("Sign in again to request a code");
            JSONObject current = cloud(method, path, body);
            // Refuses to send a code to a number other than the one the pending verification
            // targets.
            if (!mobile.equals(current.getString("mobile"))) throw new IllegalStateException("Mobile number changed. Go back and sign in again.");
            sendSms(true);
            return Api.json("delivery", "sms");
        }
        if (path.equals("/auth/verify")) {
            if (!challenge.equals(body.optString("challengeId"))) throw new IllegalStateException("Sign in again to verify your mobile");
            // An automatic credential takes precedence over any typed code.
            PhoneAuthCredential credential = automatic != null ? automatic
                    : PhoneAuthProvider.getCredential(verificationId, body.getString("code"));
            // Signs in as the phone user first, so the next callable runs authenticated as that
            // number; the custom token it returns then becomes the signed-in user.
            Tasks.await(auth.signInWithCredential(credential), 30, TimeUnit.SECONDS);
            JSONObject verified = cloud(method, path, Api.json("challengeId", challenge));
            Tasks.await(auth.signInWithCustomToken(verified.getString("customToken")), 30, TimeUnit.SECONDS);
            // Clearing the challenge makes a repeated verify or resend fail until the next login.
            challenge = "";
            automatic = null;
            verificationId = "";
            return Api.json("token", "firebase-only-v1");
        }
        if (path.equals("/auth/logout")) {
            try {
                // Only a cached student role detaches this device from its family first.
                if (activeRole.equals("student")) {
                    try {
                        cloud("POST", "/family/remove", Api.json("deviceSecret", deviceSecret()));
                    } catch (Exception ignored) {
                        /* Removing this device from the family must not block sign-out. */
                    }
                }
                // The backend result is returned, and the finally block still runs if this throws.
                return cloud(method, path, body);
            }
            finally {
                // Local sign-out and clearing the cached role happen whatever the backend did.
                auth.signOut();
                activeRole = "";
                if (activity != null) activity.getSharedPreferences("pathsala_role", Activity.MODE_PRIVATE)
                        .edit().clear().apply();
            }
        }
        // A student whose Firebase user is gone is signed back in through the device secret before
        // bootstrap, instead of failing below.
        if (path.equals("/bootstrap") && method.equals("GET") && auth.getCurrentUser() == null
                && activeRole.equals("student")) {
            JSONObject recovered = cloud("POST", "/family/restore",
                    Api.json("deviceSecret", deviceSecret()));
            Tasks.await(auth.signInWithCustomToken(recovered.getString("customToken")), 30, TimeUnit.SECONDS);
        }
        // Any other request without a signed-in user fails as UNAUTHENTICATED without contacting
        // the backend.
        if (auth.getCurrentUser() == null) throw new FirebaseFunctionsException(
                "Sign in again", FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        JSONObject result = cloud(method, path, body);
        if (path.equals("/bootstrap")) {
            String role = result.optJSONObject("user") == null ? "" : result.optJSONObject("user").optString("role");
            // Only these four roles are cached; any other role, or none, leaves the previous one
            // in place.
            if (Arrays.asList("owner", "admin", "teacher", "student").contains(role)) {
                activeRole = role;
                if (activity != null) activity.getSharedPreferences("pathsala_role", Activity.MODE_PRIVATE)
                        .edit().putString("role", role).apply();
            }
        }
        return result;
    }

    /**
     * Starts phone verification for mobile on the UI thread and blocks the calling thread until a
     * callback settles ready.
     */
    private void sendSms(boolean resend) throws Exception {
        if (activity == null) throw new IllegalStateException("Open the app to verify your phone");
        TaskCompletionSource<Void> ready = new TaskCompletionSource<>();
        // Cleared before starting so a credential from an earlier attempt is never reused.
        automatic = null;
        activity.runOnUiThread(() -> {
            PhoneAuthOptions.Builder builder = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                    .setPhoneNumber(mobile)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(activity)
                    .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                        @Override
                        public void onVerificationCompleted(PhoneAuthCredential credential) {
                            automatic = credential;
                            // trySet keeps only the first outcome, so a later callback cannot
                            // change a finished wait, though a later auto-verify still sets
                            // automatic.
                            ready.trySetResult(null);
                        }

                        @Override
                        public void onVerificationFailed(FirebaseException error) {
                            ready.trySetException(error);
                        }

                        @Override
                        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                            verificationId = id;
                            resendToken = token;
                            ready.trySetResult(null);
                        }
                    });
            // A resend reuses the token from the last onCodeSent; without one, a plain new
            // verification starts.
            if (resend && resendToken != null) builder.setForceResendingToken(resendToken);
            PhoneAuthProvider.verifyPhoneNumber(builder.build());
        });
        // 90 seconds is longer than the 60-second verification timeout; if no callback fires,
        // Tasks.await throws a timeout.
        Tasks.await(ready.getTask(), 90, TimeUnit.SECONDS);
    }
}
