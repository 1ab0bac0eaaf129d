/*
 * Drives the menu screen's list and checks what each row does: which rows open which screens,
 * which rows are inert headers, and what the invite-code, save-location and logout rows write and
 * start. Every row click goes through click, which idles afterwards so queued work has finished
 * before anything is asserted. Dialogs, toasts and started intents are then read back through
 * Robolectric shadows. Tests that need a current position set the static
 * FamilyTrackerActivity.userLocation, and activeCircle writes the preferences for a selected
 * circle.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.sylero.pathfinder.location.TrackingService;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

    /**
     * The location is a static field, so it is cleared after every test to keep one test's
     * position out of the next.
     */
    @After
    public void forgetLocation() {
        FamilyTrackerActivity.userLocation = null;
    }

    /**
     * Passes no view and uses the row as both position and id, then idles so whatever the click
     * posted has run before the caller looks.
     */
    private static void click(Activity a, int row) {
        ((ListView) a.findViewById(R.id.lv_family_tracker_menu)).performItemClick(null, row, row);
        idle();
    }

    /**
     * The dialog shown most recently, or null when none has been shown in this test.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Pops the next started intent, so calling this after each click keeps the queue empty and a
     * later null really means the last click started nothing.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Depth-first search for the first EditText under v, used to reach a dialog's text field
     * without knowing its id; returns null when the tree has none.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Selects circle c1 named Walkers; the invite test expects that id in the stored code.
     */
    private void activeCircle() {
        myCircle();
        prefs().write("activeCircle", "c1");
        prefs().write("activeCircleName", "Walkers");
    }

    @Test
    public void eachRowLeadsToItsJobHeadersDoNothingAndInfoExplains() {
        Activity m = start(FamilyTrackerMenuActivity.class);
        // rows and screens are parallel arrays, so row 1 must open CirclesActivity and row 14
        // FamilyTrackerFollowersActivity.
        int[] rows = {1, 4, 6, 9, 11, 13, 14};
        Class<?>[] screens = {CirclesActivity.class, FamilyTrackerCodeUseActivity.class, FamilyTrackerAddressesActivity.class,
                SettingsActivity.class, FamilyTrackerProfileActivity.class, FamilyTrackerFollowedActivity.class,
                FamilyTrackerFollowersActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(m, rows[i]);
            assertEquals(screens[i].getName(), next(m));
        }
        // The loop above already popped every intent, so any intent seen now comes from a header
        // click.
        for (int header : new int[]{0, 2, 5, 8, 10}) click(m, header);
        assertNull(next(m));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        ListView l = m.findViewById(R.id.lv_family_tracker_menu);
        // Builds a fresh view for row 3 and clicks its info button, which should explain the
        // invite row in a dialog.
        l.getAdapter().getView(3, null, l).findViewById(R.id.btn_lisitem_menu_info).performClick();
        assertEquals(app.getString(R.string.groups_menu_info_inviteToGroup), message(dialog()));
    }

    @Test
    public void inviteCodeLetsASecondUserJoinTheActiveCircle() {
        activeCircle();
        click(start(FamilyTrackerMenuActivity.class), 3);
        String code = message(dialog());
        // Six upper-case letters or digits; the code itself is the failure message, so a mismatch
        // shows the actual value.
        assertTrue(code, code.matches("[A-Z0-9]{6}"));
        Map<?, ?> saved = (Map<?, ?>) read("codes/" + code);
        assertEquals("c1", saved.get("circleID"));
        assertEquals(me, saved.get("generatedBy"));
        // createdAt must be within one minute of now, so it has to be stamped when the code is
        // made.
        assertTrue(System.currentTimeMillis() - (Long) saved.get("createdAt") < 60000);

        // A second user signs in and joins with the code; the join must put Bob's name under
        // circle c1's users.
        String bob = signIn();
        prefs().write("username", "Bob");
        Activity use = start(FamilyTrackerCodeUseActivity.class);
        ((EditText) use.findViewById(R.id.tv_family_tracker_code_use_input)).setText(code);
        use.findViewById(R.id.btn_family_tracker_code_use_submit).performClick();
        idle();
        assertEquals("Bob", read("Circles/c1/users/" + bob + "/fullName"));
    }

    @Test
    public void inviteWithoutCircleAndSaveWithoutLocationShowTheError() {
        Activity m = start(FamilyTrackerMenuActivity.class);
        click(m, 3);
        // Without an active circle and without a location, rows 3 and 7 each show the error toast
        // (two in all), open no dialog and write nothing under codes.
        click(m, 7);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(read("codes"));
    }

    @Test
    public void savedLocationIsListedAndCanBeDeleted() {
        Location here = new Location("gps");
        here.setLatitude(41.0);
        here.setLongitude(29.0);
        FamilyTrackerActivity.userLocation = here;
        click(start(FamilyTrackerMenuActivity.class), 7);
        AlertDialog d = dialog();
        // Confirming with an empty name shows the empty-string toast and must leave the dialog
        // open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_empty_string), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        input(d.getWindow().getDecorView()).setText("Home");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        Map<?, ?> all = (Map<?, ?>) read("Addresses/" + me);
        assertEquals(1, all.size());
        // The address key is generated on save, so the only entry is taken whatever its key is.
        Map<?, ?> a = (Map<?, ?>) all.values().iterator().next();
        assertEquals("Home", a.get("name"));
        assertEquals(41.0, a.get("latitude"));
        assertEquals(29.0, a.get("longitude"));

        // A second address under key zz is written straight to the database before the list screen
        // opens.
        db.child("Addresses/" + me + "/zz/name").setValue("Work");
        ListView l = start(FamilyTrackerAddressesActivity.class).findViewById(R.id.lv_family_tracker_addresses);
        assertEquals(2, l.getAdapter().getCount());
        // Home is expected first, at position 0, and Work second.
        View row = l.getAdapter().getView(0, null, l);
        assertEquals("Home", ((TextView) row.findViewById(R.id.tv_listitem_adresses_title)).getText().toString());
        row.findViewById(R.id.btn_listitem_family_addresses_delete).performClick();
        // Confirms the delete dialog; afterwards only zz is left in the database and in the
        // adapter.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((Map<?, ?>) read("Addresses/" + me)).size());
        assertEquals("Work", read("Addresses/" + me + "/zz/name"));
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Work", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.tv_listitem_adresses_title)).getText().toString());
    }

    @Test
    public void logoutSignsOutForgetsTheUserAndLoginSignsInANewOne() {
        activeCircle();
        prefs().writeBoolean("profileCreated", true);
        prefs().write("username", "Ann");
        prefs().write("token", "t1");
        Activity m = start(FamilyTrackerMenuActivity.class);
        // Row 12 logs out: sign-out, four preference keys removed, the push token kept, the
        // tracking service stopped, and login started as a new task.
        click(m, 12);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        for (String k : new String[]{"profileCreated", "username", "activeCircle", "activeCircleName"}) {
            assertFalse(k, prefs().contains(k));
        }
        assertEquals("t1", prefs().read("token"));
        assertEquals(TrackingService.class.getName(), shadowOf(m).getNextStoppedService().getComponent().getClassName());
        Intent login = shadowOf(m).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked so that any other flags on the intent do not matter.
        assertEquals(flags, login.getFlags() & flags);
        assertTrue(m.isFinishing());

        // Starting login from that intent must sign in a user whose uid differs from the old one.
        start(LoginActivity.class, login);
        assertNotEquals(me, LoginActivity.currentUser.getUid());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), LoginActivity.currentUser.getUid());
    }
}
