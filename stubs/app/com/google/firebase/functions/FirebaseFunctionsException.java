// Stand-in for Cloud Functions for Firebase's FirebaseFunctionsException (firebase-functions is not
// served): a callable's error with its code.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
  public enum Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, UNAUTHENTICATED }

  private final Code code;

  public FirebaseFunctionsException(String message, Code code, Object details) {
    super(message);
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
