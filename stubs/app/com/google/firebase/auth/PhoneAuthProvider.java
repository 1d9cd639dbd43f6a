// Stand-in for Firebase Authentication's PhoneAuthProvider (firebase-auth is not served; no SMS is
// sent): verifyPhoneNumber makes a random 6-digit code, "sends" it by logging it under tag "SMS"
// with the number, and answers onCodeSent on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
  /** Verification id to {phone number, code}. */
  static final Map<String, String[]> SENT = new ConcurrentHashMap<>();

  public static class ForceResendingToken {
  }

  public abstract static class OnVerificationStateChangedCallbacks {
    public abstract void onVerificationCompleted(PhoneAuthCredential credential);

    public abstract void onVerificationFailed(FirebaseException error);

    public void onCodeSent(String verificationId, ForceResendingToken token) {
    }
  }

  public static void verifyPhoneNumber(PhoneAuthOptions options) {
    String id = UUID.randomUUID().toString();
    String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
    SENT.put(id, new String[] {options.phoneNumber, code});
    Log.i("SMS", options.phoneNumber + ": " + code);
    new Handler(Looper.getMainLooper())
        .post(() -> options.callbacks.onCodeSent(id, new ForceResendingToken()));
  }

  public static PhoneAuthCredential getCredential(String verificationId, String code) {
    return new PhoneAuthCredential(verificationId, code);
  }
}
