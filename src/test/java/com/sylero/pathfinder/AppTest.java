package com.sylero.pathfinder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;

import es.dmoral.prefs.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the app's tests: an empty database and outbox, a signed-in user with location
 * permission, and small helpers to start screens and read the database as another client would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected DatabaseReference db;
    protected String me;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        db = FirebaseDatabase.getInstance().getReference();
        // Each test starts from an empty database.
        db.removeValue();
        // These are static, so they are reset to keep one test's denied reads, sent calls or
        // outage from carrying into the next.
        FirebaseDatabase.deniedReads.clear();
        FirebaseFunctions.outbox.clear();
        FirebaseFunctions.unavailable = false;
        // Both permissions are granted so TrackingService gets past its permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        me = signIn();
    }

    /** Signs in a new anonymous user, as LoginActivity does, and returns its uid. */
    protected static String signIn() {
        // Signing out first makes the next call create a new anonymous user. getResult() is read
        // at once, so the task must already be complete.
        FirebaseAuth.getInstance().signOut();
        LoginActivity.currentUser = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser();
        return LoginActivity.currentUser.getUid();
    }

    protected static void idle() {
        // Runs everything queued on the main looper, which includes pending listener callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Prefs prefs() {
        return Prefs.with(app);
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The value stored at a path, read through a listener as the app reads it. */
    protected Object read(String path) {
        // A one-slot array lets the anonymous listener hand the value back.
        final Object[] value = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // Null when nothing is stored at the path or the read was cancelled.
        return value[0];
    }

    /** My own Family circle c1 "Walkers" with me as its member "Ann", as CirclesActivity writes it. */
    protected void myCircle() {
        Map<String, Object> c = new HashMap<>();
        c.put("id", "c1");
        c.put("name", "Walkers");
        c.put("type", "Family");
        c.put("generatedBy", me);
        c.put("limit", 4);
        db.child("Circles/c1").setValue(c);
        db.child("Circles/c1/users/" + me + "/fullName").setValue("Ann");
        db.child("Users/" + me + "/myCircles/c1").setValue(c);
    }
}
