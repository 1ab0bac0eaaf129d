/*
 * Follows the start-up chain from the launcher: splash, then login, then the main screen. On a
 * first start, login must sign someone in and record them in LoginActivity.currentUser, and the
 * main screen must start the profile screen. With a user already signed in and profileCreated set,
 * the uid is kept and no profile screen is started. next fails the test when a screen has started
 * nothing more.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class StartTest extends AppTest {

    private Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void firstStartSignsInAndOpensTheProfileOverTheMainScreen() {
        FirebaseAuth.getInstance().signOut();
        LoginActivity.currentUser = null;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(SplashActivity.class, launch);
        Intent login = next(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Activity loginScreen = start(LoginActivity.class, login);
        assertNotNull(LoginActivity.currentUser);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), LoginActivity.currentUser.getUid());
        Intent main = next(loginScreen);
        assertEquals(FamilyTrackerActivity.class.getName(), main.getComponent().getClassName());

        Activity mainScreen = start(FamilyTrackerActivity.class, main);
        Intent profile;
        // Pops started intents until the profile one appears, so other screens may start first; if
        // none is the profile, next fails on null.
        do {
            profile = next(mainScreen);
        } while (!profile.getComponent().getClassName().equals(FamilyTrackerProfileActivity.class.getName()));
    }

    @Test
    public void aSignedInUserIsKeptAndAProfileOpensNothingOnTop() {
        String uid = LoginActivity.currentUser.getUid();
        prefs().writeBoolean("profileCreated", true);
        Activity loginScreen = start(LoginActivity.class);
        assertEquals(uid, LoginActivity.currentUser.getUid());
        Activity mainScreen = start(FamilyTrackerActivity.class, next(loginScreen));
        for (Intent i; (i = shadowOf(mainScreen).getNextStartedActivity()) != null; ) {
            // Passes the intent itself only when it opens the profile, so a failure prints that
            // intent; intents without a component are allowed.
            assertNull(i.getComponent() != null && i.getComponent().getClassName().equals(FamilyTrackerProfileActivity.class.getName()) ? i : null);
        }
    }
}
