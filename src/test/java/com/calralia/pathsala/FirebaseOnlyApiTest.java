/*
 * Runs live sign-in through Api with demo off. It covers the school code and password login, the
 * SMS code step, the token, bootstrap and logout, plus the refusal of a wrong password, an old
 * challenge and a wrong code. Host.smsCode reads the code from the "SMS" log.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Live calls through Api, FirebaseOnlyApi and the Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseOnlyApiTest {
  private final Api api = new Api();

  @Before public void attach() {
    // Signing out of FirebaseAuth before each test means no signed-in user carries over from an
    // earlier test.
    FirebaseAuth.getInstance().signOut();
    api.attach(Robolectric.buildActivity(Activity.class).setup().get());
  }

  private JSONObject login() {
    return Host.call(api, "POST", "/auth/login", Api.json("schoolCode", "GREENWOOD", "username", "owner", "password", "school123"));
  }

  @Test public void signInWithTheLoggedCodeThenLogOut() {
    assertEquals("Wrong school code, username or password", Host.call(api, "POST", "/auth/login",
        Api.json("schoolCode", "GREENWOOD", "username", "owner", "password", "guess")).optString("error"));
    JSONObject login = login();
    assertEquals("+919876543210", login.optString("mobile"));
    // A live login is never auto-verified here, so the code step is required.
    assertEquals(false, login.opt("autoVerified"));
    assertEquals("firebase-only-v1", Host.call(api, "POST", "/auth/verify",
        Api.json("challengeId", login.optString("challengeId"), "code", Host.smsCode())).optString("token"));
    assertEquals("owner", Host.call(api, "GET", "/bootstrap", Api.json()).optJSONObject("user").optString("role"));
    Host.call(api, "POST", "/auth/logout", Api.json());
    JSONObject after = Host.call(api, "GET", "/bootstrap", Api.json());
    assertEquals("Sign in again", after.optString("error"));
    // After logout the failed call's data holds httpStatus 401, the value MainActivity.call
    // watches for to end the session.
    assertEquals(401, after.optJSONObject("data").optInt("httpStatus"));
  }

  @Test public void aWrongCodeOrAnOldChallengeFails() {
    // A second login replaces the first challenge, so verify and resend with the old id are both
    // refused.
    String old = login().optString("challengeId");
    JSONObject login = login();
    assertEquals("Sign in again to verify your mobile", Host.call(api, "POST", "/auth/verify",
        Api.json("challengeId", old, "code", Host.smsCode())).optString("error"));
    assertEquals("Sign in again to request a code", Host.call(api, "POST", "/auth/resend", Api.json("challengeId", old)).optString("error"));
    // Picks a code sure to differ from the one actually sent.
    String wrong = Host.smsCode().equals("000000") ? "111111" : "000000";
    assertEquals("The verification code is not valid", Host.call(api, "POST", "/auth/verify",
        Api.json("challengeId", login.optString("challengeId"), "code", wrong)).optString("error"));
  }
}
