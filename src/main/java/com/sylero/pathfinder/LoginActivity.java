/*
 * Resolves a Firebase user, either the existing session or a new anonymous sign-in, and stores it
 * in the static currentUser that the other screens use for their database paths. It then opens
 * FamilyTrackerActivity and closes itself.
 */
package com.sylero.pathfinder;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.sylero.pathfinder.utils.Utils;

/**
 * Reuses the signed-in user, or signs in anonymously, then opens the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Null until onCreate resolves a user; logout sets it back to null.
     */
    public static FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        // An existing session skips sign-in, so the same anonymous uid is kept across launches.
        if (currentUser != null) {
            openTracker();
            return;
        }

        auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    currentUser = task.getResult().getUser();
                    openTracker();
                } else {
                    // On failure no user is set, the tracker is not opened and this screen stays.
                    Utils.errorOccured(LoginActivity.this);
                }
            }
        });
    }

    private void openTracker() {
        startActivity(new Intent(this, FamilyTrackerActivity.class));
        finish();
    }
}
