// Stand-in for Cloud Functions for Firebase's HttpsCallableReference (firebase-functions is not
// served): a call runs the named callable at once and gives its answer, or its error, as a Task.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class HttpsCallableReference {
  private final String name;

  HttpsCallableReference(String name) {
    this.name = name;
  }

  public Task<HttpsCallableResult> call(Object data) {
    try {
      if (!name.equals("schoolApi")) {
        throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
      }
      return Tasks.forResult(new HttpsCallableResult(SchoolApi.answer((Map<?, ?>) data)));
    } catch (FirebaseFunctionsException error) {
      return Tasks.forException(error);
    }
  }
}
