// Stand-in for Cloud Functions for Firebase's FirebaseFunctions (firebase-functions is not served):
// callables run in this process; "schoolApi" is answered by SchoolApi, the school server's stand-in.
package com.google.firebase.functions;

public class FirebaseFunctions {
  private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

  public static FirebaseFunctions getInstance(String region) {
    return INSTANCE;
  }

  public HttpsCallableReference getHttpsCallable(String name) {
    return new HttpsCallableReference(name);
  }
}
