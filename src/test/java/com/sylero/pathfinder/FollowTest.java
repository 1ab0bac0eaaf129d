/*
 * Tests the followed and followers screens after a second user has joined the first user's circle
 * by code. The setup seeds the circle and a fresh code for the owner, signs in the joiner and
 * submits the code on the code screen. Each test opens a screen as the joiner, then puts the owner
 * back into LoginActivity.currentUser and opens it again from the owner's side. Only one screen is
 * alive at a time, and rows come from a laid-out list.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FollowTest extends AppTest {
    /**
     * The owner's user, kept so that tests can make it current again after the joiner signs in.
     */
    private FirebaseUser ann;
    private String bob;
    private ActivityController<?> screen;

    /** Ann (me) owns circle c1 and made code QWE123; Bob joins with it on the code screen. */
    @Before
    public void bobJoinsAnnsCircle() {
        ann = LoginActivity.currentUser;
        myCircle();
        db.child("Users/" + me + "/fullName").setValue("Ann");
        Map<String, Object> code = new HashMap<>();
        code.put("circleID", "c1");
        code.put("generatedBy", me);
        // Created now, so the code is fresh when it is used.
        code.put("createdAt", System.currentTimeMillis());
        db.child("codes/QWE123").setValue(code);

        bob = signIn();
        db.child("Users/" + bob + "/fullName").setValue("Bob");
        prefs().write("username", "Bob");
        Activity use = start(FamilyTrackerCodeUseActivity.class);
        ((EditText) use.findViewById(R.id.tv_family_tracker_code_use_input)).setText("QWE123");
        use.findViewById(R.id.btn_family_tracker_code_use_submit).performClick();
        idle();
        // Confirms that the join went through before any test runs.
        assertEquals("c1", prefs().read("activeCircle"));
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        // Nulled so that a second call, first from open and then from @After, does nothing.
        screen = null;
    }

    private ListView open(Class<? extends Activity> s) {
        // Closing first keeps a single live screen; both screens use a list with this id.
        close();
        screen = Robolectric.buildActivity(s).setup();
        idle();
        return ((Activity) screen.get()).findViewById(R.id.lv_family_tracker_followed);
    }

    private static View row(ListView l) {
        assertEquals(1, l.getAdapter().getCount());
        // Measuring and laying out at 480 by 480 makes the list create its child views, so the row
        // returned is the one the list holds, not a detached copy from getView.
        int spec = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        l.measure(spec, spec);
        l.layout(0, 0, 480, 480);
        return l.getChildAt(0);
    }

    private static String name(ListView l) {
        return ((TextView) row(l).findViewById(R.id.tv_listitem_family_followers)).getText().toString();
    }

    /** Switches the only row off, then long-presses it and confirms: the link is stored, then gone. */
    private void switchAndRemove(ListView l, String link) {
        ((SwitchButton) row(l).findViewById(R.id.sb_listitem_family_followers)).setChecked(false);
        // Turning the switch off stores false at the link rather than deleting it.
        assertEquals(false, read(link));
        row(l).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the long-press dialog deletes the link and empties the list.
        assertNull(read(link));
        assertEquals(0, l.getAdapter().getCount());
    }

    @Test
    public void followedScreenShowsEachOtherAndStoresAndRemovesTheLink() {
        // As the joiner, the followed list already shows the owner, because joining linked both
        // ways.
        assertEquals("Ann", name(open(FamilyTrackerFollowedActivity.class)));
        LoginActivity.currentUser = ann;
        ListView l = open(FamilyTrackerFollowedActivity.class);
        assertEquals("Bob", name(l));
        switchAndRemove(l, "Users/" + me + "/myCircles/c1/trackedByMe/" + bob);
        // Removing the followed link leaves the trackers link in the other direction untouched.
        assertEquals(true, read("Users/" + me + "/myCircles/c1/trackers/" + bob));
    }

    @Test
    public void followersScreenShowsEachOtherAndStoresAndRemovesTheLink() {
        assertEquals("Ann", name(open(FamilyTrackerFollowersActivity.class)));
        LoginActivity.currentUser = ann;
        ListView l = open(FamilyTrackerFollowersActivity.class);
        assertEquals("Bob", name(l));
        switchAndRemove(l, "Users/" + me + "/myCircles/c1/trackers/" + bob);
        // Removing the follower link leaves the trackedByMe link in the other direction untouched.
        assertEquals(true, read("Users/" + me + "/myCircles/c1/trackedByMe/" + bob));
    }

    @Test
    public void followedNamesStayAtTheirKeysAndOutliveLeavingTheScreen() {
        LoginActivity.currentUser = ann;
        // This key has no Users record, so its name must fall back to the fixed placeholder text
        // checked below.
        db.child("Users/" + me + "/myCircles/c1/trackedByMe/0gone").setValue(true); // no Users record
        ListView l = open(FamilyTrackerFollowedActivity.class);
        screen.pause().stop().restart().start().resume();
        idle();
        List<String> keys = FamilyTrackerFollowedActivity.followedKeys;
        List<String> names = FamilyTrackerFollowedActivity.followedNames;
        // There are still two rows after leaving and returning, so reloading does not duplicate
        // entries.
        assertEquals(2, l.getAdapter().getCount());
        // The static lists run in parallel, so each name must sit at the same index as its key.
        assertEquals("Bob", names.get(keys.indexOf(bob)));
        assertEquals("İsim bilgisi bulunamadı", names.get(keys.indexOf("0gone")));
    }

    @Test
    public void aFollowerWithoutProfileIsListedAndTheListOutlivesLeavingTheScreen() {
        db.child("Users/" + bob + "/fullName").removeValue();
        LoginActivity.currentUser = ann;
        assertEquals(1, open(FamilyTrackerFollowedActivity.class).getAdapter().getCount());
        ListView l = open(FamilyTrackerFollowersActivity.class);
        // A follower whose fullName was removed shows the family_tracker_no_name string, and it
        // still does after the lifecycle round trip.
        assertEquals(app.getString(R.string.family_tracker_no_name), name(l));
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals(app.getString(R.string.family_tracker_no_name), name(l));
    }
}
