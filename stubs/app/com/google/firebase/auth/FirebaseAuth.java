// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth is not served; a sign-in service
// is not rebuilt). One signed-in user is kept in memory. A phone credential signs in when its code
// is the one PhoneAuthProvider "sent"; a custom token only when the schoolApi stand-in minted it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private final Map<String, String> customTokens = new ConcurrentHashMap<>();
  private volatile FirebaseUser current;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return current;
  }

  public void signOut() {
    current = null;
  }

  /** What the server side does with its admin rights: a token that signs in as uid. */
  public String createCustomToken(String uid) {
    String token = UUID.randomUUID().toString();
    customTokens.put(token, uid);
    return token;
  }

  public Task<FirebaseUser> signInWithCustomToken(String token) {
    String uid = customTokens.get(token);
    if (uid == null) return Tasks.forException(new FirebaseException("The custom token is not valid"));
    current = new FirebaseUser(uid, null);
    return Tasks.forResult(current);
  }

  public Task<FirebaseUser> signInWithCredential(PhoneAuthCredential credential) {
    String[] sent = PhoneAuthProvider.SENT.get(credential.verificationId);
    if (sent == null || !sent[1].equals(credential.code)) {
      return Tasks.forException(new FirebaseException("The verification code is not valid"));
    }
    current = new FirebaseUser("phone:" + sent[0], sent[0]);
    return Tasks.forResult(current);
  }
}
