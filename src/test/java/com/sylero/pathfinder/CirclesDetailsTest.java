/*
 * Drives the circle details screen against the database. Each test seeds one circle at Circles/c,
 * with each member's name under it and a Users/<uid>/myCircles/c link, then opens the screen for
 * that circle. It checks the rows, the admin label, who may delete whom, and the show-each-other
 * switch. Deletes go through a confirmation dialog and are checked by reading both sides of the
 * membership back.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.sylero.pathfinder.location.Circle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CirclesDetailsTest extends AppTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void leave() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    /** Circle "c" of this type made by creator, with the members (named by uid); opens its details. */
    private Activity open(String type, String creator, String... members) {
        Circle c = new Circle();
        c.id = "c";
        c.name = "Team";
        c.type = type;
        c.generatedBy = creator;
        c.limit = 4;
        // The circle is written before its users children because setValue on Circles/c replaces
        // that whole node; in the other order the members would be wiped.
        db.child("Circles/c").setValue(c);
        for (String m : members) {
            // Each member's display name is its uid, so button(a, uid) finds that member's row.
            db.child("Circles/c/users/" + m + "/fullName").setValue(m);
            db.child("Users/" + m + "/myCircles/c").setValue(c);
        }
        Intent i = new Intent(app, CirclesDetailsActivity.class).putExtra("circleID", "c").putExtra("type", type);
        screens.add(Robolectric.buildActivity(CirclesDetailsActivity.class, i).setup());
        idle();
        // Only the first controller is returned, so each test calls open once.
        return (Activity) screens.get(0).get();
    }

    /** The delete/admin button of the row showing this member's name. */
    private Button button(Activity a, String name) {
        ListView list = a.findViewById(R.id.lv_circles_details);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so it reflects the current data; a null
            // result means no row shows the name.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_listitem_circles)).getText().toString().equals(name)) {
                return row.findViewById(R.id.btn_listitem_circles_details_delete);
            }
        }
        return null;
    }

    private void deleteConfirmed(Button b) {
        // Checking visibility first means a hidden button can never be clicked through by a test.
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theCreatorIsLabelledAdminAndDeletesAnotherMemberAlsoAfterLeavingTheScreen() {
        Activity a = open("Family", me, me, "bob", "carl");
        // Leaving and coming back must not add members twice; the list still has exactly three
        // rows afterwards.
        screens.get(0).pause().stop().restart().start().resume();
        idle();
        assertEquals(3, ((ListView) a.findViewById(R.id.lv_circles_details)).getAdapter().getCount());
        assertEquals(a.getString(R.string.admin), button(a, me).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.circle_details_switch_view).getVisibility());

        // Removing a member must drop both its Users link and its Circles entry, while the other
        // member and the creator's own link stay.
        deleteConfirmed(button(a, "bob"));
        assertNull(read("Users/bob/myCircles/c"));
        assertNull(read("Circles/c/users/bob"));
        assertNotNull(read("Circles/c/users/carl"));
        assertNotNull(read("Users/" + me + "/myCircles/c"));
        assertNull(button(a, "bob"));
    }

    @Test
    public void aRefusedReadHidesTheLoadingDialogAndShowsTheError() {
        FirebaseDatabase.deniedReads.add("Circles/c");
        open("Family", me, me);
        // With reads of Circles/c denied, the loading dialog must be closed and the generic error
        // toast shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberMayDeleteOnlyItselfAndSeesNoSwitch() {
        Activity a = open("Company", "boss", "boss", me, "bob");
        assertEquals(a.getString(R.string.admin), button(a, "boss").getText().toString());
        assertEquals(View.GONE, button(a, "bob").getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.circle_details_switch_view).getVisibility());

        deleteConfirmed(button(a, me));
        assertNull(read("Users/" + me + "/myCircles/c"));
        assertNull(read("Circles/c/users/" + me));
        assertNotNull(read("Circles/c/users/bob"));
    }

    @Test
    public void theCreatorsSwitchOnACompanyCircleWritesShowEachOther() {
        Activity a = open("Company", me, me);
        assertEquals(View.VISIBLE, a.findViewById(R.id.circle_details_switch_view).getVisibility());
        View sw = a.findViewById(R.id.circle_details_switch);
        sw.performClick();
        // Each click flips isShowEachOther; the name is still Team afterwards, so the toggle
        // writes only that child.
        assertEquals(true, read("Circles/c/isShowEachOther"));
        sw.performClick();
        assertEquals(false, read("Circles/c/isShowEachOther"));
        assertEquals("Team", read("Circles/c/name"));
    }
}
