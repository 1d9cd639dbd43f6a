// Stand-in for Firebase Authentication's PhoneAuthOptions (firebase-auth is not served): the number
// to verify and the callbacks that hear of it.
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {
  final String phoneNumber;
  final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

  private PhoneAuthOptions(Builder builder) {
    phoneNumber = builder.phoneNumber;
    callbacks = builder.callbacks;
  }

  public static Builder newBuilder(FirebaseAuth auth) {
    return new Builder();
  }

  public static final class Builder {
    private String phoneNumber;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    public Builder setPhoneNumber(String number) {
      phoneNumber = number;
      return this;
    }

    /**
     * The timeout is dropped in this stub, whereas Firebase uses it as the wait for automatic SMS
     * code retrieval.
     */
    public Builder setTimeout(Long timeout, TimeUnit unit) {
      return this;
    }

    public Builder setActivity(Activity activity) {
      return this;
    }

    public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks value) {
      callbacks = value;
      return this;
    }

    public Builder setForceResendingToken(PhoneAuthProvider.ForceResendingToken token) {
      return this;
    }

    public PhoneAuthOptions build() {
      return new PhoneAuthOptions(this);
    }
  }
}
