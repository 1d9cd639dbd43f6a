/*
 * Signs the current user out of the default Firebase Auth instance.
 */
package com.calralia.pathsala;

import com.google.firebase.auth.FirebaseAuth;

final class FirebaseBridge {
    static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }
}
