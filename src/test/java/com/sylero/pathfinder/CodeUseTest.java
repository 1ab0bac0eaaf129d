/*
 * Tests joining a circle by typing a share code on the code screen. Each code is seeded under
 * codes/<code>, pointing at a circle made by the user gen, with its creation time set back by a
 * chosen age. One test follows a good code through to the tracking links, the code's usedBy mark,
 * the active-circle preferences and the started tracking service. The other walks bad codes in
 * turn and checks that nothing was written.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.sylero.pathfinder.location.Circle;
import com.sylero.pathfinder.location.Code;
import com.sylero.pathfinder.location.TrackingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CodeUseTest extends AppTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Circle id made by "gen" with the given limit and members, and code CODE for it, made age ms ago. */
    private void code(String code, String id, int limit, long age, String... members) {
        Circle c = new Circle();
        c.id = id;
        c.name = "Walkers";
        c.type = "Family";
        c.generatedBy = "gen";
        c.limit = limit;
        db.child("Circles/" + id).setValue(c);
        for (String m : members) {
            db.child("Circles/" + id + "/users/" + m + "/fullName").setValue(m);
        }
        Code k = new Code();
        k.circleID = id;
        k.generatedBy = "gen";
        // Setting createdAt back by age lets a test choose the code's age: 2 * DAY is accepted
        // below, while 3 * DAY + 60000 is refused.
        k.createdAt = System.currentTimeMillis() - age;
        db.child("codes/" + code).setValue(k);
    }

    private void submit(Activity a, String text) {
        ((EditText) a.findViewById(R.id.tv_family_tracker_code_use_input)).setText(text);
        a.findViewById(R.id.btn_family_tracker_code_use_submit).performClick();
        idle();
    }

    @Test
    public void aValidCodeJoinsLinksBothWaysActivatesAndStartsTracking() {
        // The name stored for the joining user in the circle comes from this preference.
        prefs().write("username", "Me");
        code("ABC123", "c1", 4, 2 * DAY, "gen");
        Activity a = start(FamilyTrackerCodeUseActivity.class);
        // The code is typed in lower case yet matches ABC123, so the screen must upper-case the
        // input before the lookup.
        submit(a, "abc123");

        assertEquals("Me", read("Circles/c1/users/" + me + "/fullName"));
        String mine = "Users/" + me + "/myCircles/c1/";
        assertEquals("Walkers", read(mine + "name"));
        assertEquals(true, read(mine + "trackedByMe/gen"));
        assertEquals(true, read(mine + "trackers/gen"));
        assertEquals(true, read("Users/gen/myCircles/c1/trackedByMe/" + me));
        assertEquals(true, read("Users/gen/myCircles/c1/trackers/" + me));
        assertEquals(true, read("codes/ABC123/usedBy/" + me));
        assertEquals("c1", prefs().read("activeCircle"));
        assertEquals("Walkers", prefs().read("activeCircleName"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongLengthOldFullUnreadableAndUnknownCodesAreRefused() {
        code("OLD111", "c1", 4, 3 * DAY + 60000, "gen");
        // This circle has a limit of 2 and already holds two members.
        code("FUL111", "c2", 2, 0, "gen", "bob");
        Activity a = start(FamilyTrackerCodeUseActivity.class);
        // each step's toast differs from the previous one's
        submit(a, "OLD11");
        // A five-character input is refused by its length with its own message, before any lookup.
        assertEquals(a.getString(R.string.code_use_code_error), ShadowToast.getTextOfLatestToast());
        submit(a, "OLD111");
        // A code just over three days old is refused with the generic error.
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        submit(a, "FUL111");
        assertEquals("Circle is full", ShadowToast.getTextOfLatestToast());
        FirebaseDatabase.deniedReads.add("codes");
        submit(a, "OLD111");
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        FirebaseDatabase.deniedReads.clear();
        // The previous toast was already the generic error, so the toast record is reset and the
        // next assertion depends on NEW111 alone.
        ShadowToast.reset();
        submit(a, "NEW111");
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        // No refused attempt may leave a user record, a circle entry or a started service behind,
        // and the screen stays open.
        assertNull(read("Users/" + me));
        assertNull(read("Circles/c1/users/" + me));
        assertNull(read("Circles/c2/users/" + me));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(a.isFinishing());
    }
}
