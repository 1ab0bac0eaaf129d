/*
 * Checks the profile screen's save button. save types a name, clicks save and idles. A first save
 * writes the name and the stored push token under Users, records username and profileCreated in
 * preferences, and closes the screen. An existing profile is shown on open. A blank name is
 * rejected with a toast. Saving again changes only fullName.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

    /**
     * Idling after the click lets the database write and its callback finish before the caller
     * asserts.
     */
    private void save(Activity p, String name) {
        ((EditText) p.findViewById(R.id.et_family_tracker_profile_name)).setText(name);
        p.findViewById(R.id.btn_family_tracker_profile_save).performClick();
        idle();
    }

    @Test
    public void firstStartSavesNameTokenAndPrefsAndCloses() {
        prefs().write("token", "t1");
        Activity p = start(FamilyTrackerProfileActivity.class);
        save(p, "Ann");
        assertEquals("Ann", read("Users/" + me + "/fullName"));
        assertEquals("t1", read("Users/" + me + "/pushToken"));
        assertEquals("Ann", prefs().read("username"));
        assertTrue(prefs().readBoolean("profileCreated", false));
        assertTrue(p.isFinishing());
    }

    @Test
    public void editShowsTheNameRefusesAnEmptyOneAndKeepsPhotoAndCircles() {
        db.child("Users/" + me + "/fullName").setValue("Ann");
        db.child("Users/" + me + "/photoUrl").setValue("p.png");
        db.child("Users/" + me + "/myCircles/c1/name").setValue("Walkers");
        Activity p = start(FamilyTrackerProfileActivity.class);
        assertEquals("Ann", ((EditText) p.findViewById(R.id.et_family_tracker_profile_name)).getText().toString());

        // Three spaces count as empty: toast shown, nothing written, preferences untouched, screen
        // still open.
        save(p, "   ");
        assertEquals(app.getString(R.string.error_empty_string), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", read("Users/" + me + "/fullName"));
        assertFalse(prefs().contains("username") || prefs().contains("profileCreated"));
        assertFalse(p.isFinishing());

        save(p, "Bob");
        assertEquals("Bob", read("Users/" + me + "/fullName"));
        // photoUrl and myCircles keep their values, so saving updates fullName rather than
        // replacing the whole user node.
        assertEquals("p.png", read("Users/" + me + "/photoUrl"));
        assertEquals("Walkers", read("Users/" + me + "/myCircles/c1/name"));
    }
}
