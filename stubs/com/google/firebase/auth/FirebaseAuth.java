// Stand-in for Firebase sign-in: anonymous sign-in makes a new random uid the current user of
// this process; signOut forgets it. No server is involved.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) {
            return currentUser;
        }
    }

    /** Signs in as a new anonymous user; the returned task is already successful. */
    public Task<AuthResult> signInAnonymously() {
        // Always a new uid; Firebase reuses an anonymous user already signed in.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        synchronized (FirebaseAuth.class) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        synchronized (FirebaseAuth.class) {
            currentUser = null;
        }
    }
}
