/*
 * Tests the circle list screen: listing the user's circles from Users/<uid>/myCircles, opening a
 * circle's details, deleting an owned circle for every member, and creating a new one through the
 * add dialog. Circles are seeded the way another client would write them, as plain maps under
 * Circles/<id>, with each member's name and a copy of the map under that member's myCircles. Every
 * screen built here is tracked and torn down after the test, and open returns the newest one.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CirclesTest extends AppTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void leave() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    private Activity open() {
        screens.add(Robolectric.buildActivity(CirclesActivity.class).setup());
        idle();
        // Returns the last controller, so a test may open the screen more than once.
        return (Activity) screens.get(screens.size() - 1).get();
    }

    /** A circle as another client writes it: Circles/<id>, its members and their myCircles. */
    private void circle(String id, String owner, String... members) {
        Map<String, Object> c = new HashMap<>();
        c.put("id", id);
        c.put("name", "Walkers");
        c.put("type", "Family");
        c.put("generatedBy", owner);
        c.put("limit", 4);
        // Written before the users children, because setValue on this node replaces all of it.
        db.child("Circles/" + id).setValue(c);
        for (String m : members) {
            db.child("Circles/" + id + "/users/" + m + "/fullName").setValue(m);
            // The member's copy is the same map, which has no users child.
            db.child("Users/" + m + "/myCircles/" + id).setValue(c);
        }
    }

    private View row(Activity a, int i) {
        ListView list = a.findViewById(R.id.lv_circles);
        return list.getAdapter().getView(i, null, list);
    }

    private int count(Activity a) {
        return ((ListView) a.findViewById(R.id.lv_circles)).getAdapter().getCount();
    }

    private AlertDialog add(Activity a) {
        a.findViewById(R.id.btn_circles_add).performClick();
        idle();
        // When the add is refused no new dialog appears, so this may return an older dialog; the
        // refusal test counts shown dialogs instead of using the result.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsMyCirclesAndCreatesACompanyCircleThatBecomesActive() {
        // The new circle's own member entry copies this name, and the test later checks that it
        // reads Ann.
        db.child("Users/" + me + "/fullName").setValue("Ann");
        circle("x1", "boss", "boss", me);
        Activity a = open();
        assertEquals(1, count(a));
        assertEquals("Walkers", ((TextView) row(a, 0).findViewById(R.id.tv_listitem_circles)).getText().toString());
        // Another user owns x1, so its row offers no delete.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btn_listitem_circles_delete).getVisibility());
        // The background image is hidden while the list has rows and shown once the list is empty.
        assertEquals(View.GONE, a.findViewById(R.id.circles_background_image).getVisibility());

        AlertDialog d = add(a);
        ((EditText) d.findViewById(R.id.et_dialog_circle_save_input)).setText("Home");
        d.findViewById(R.id.btn_dialog_circle_type_company).performClick();
        d.findViewById(R.id.btn_dialog_circle_save_submit).performClick();
        idle();

        // The new circle's id is taken from the activeCircle preference, which creation must set.
        String id = prefs().read("activeCircle");
        assertEquals("Home", prefs().read("activeCircleName"));
        assertNotEquals("", id);
        Map<?, ?> saved = (Map<?, ?>) read("Circles/" + id);
        assertEquals("Home", saved.get("name"));
        assertEquals("Company", saved.get("type"));
        assertEquals(me, saved.get("generatedBy"));
        // Numbers come back from the database as Long, so the limit of 4 reads as 4L.
        assertEquals(4L, saved.get("limit"));
        assertEquals("Ann", read("Circles/" + id + "/users/" + me + "/fullName"));
        assertEquals(me, read("Users/" + me + "/myCircles/" + id + "/generatedBy"));
        assertFalse(d.isShowing());
        assertEquals(2, count(a)); // push keys sort before "x1"
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.btn_listitem_circles_delete).getVisibility());
    }

    @Test
    public void tappingOpensDetailsAndDeletingMyCircleRemovesItForEveryMember() {
        circle("c1", me, me, "bob");
        Activity a = open();
        row(a, 0).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(CirclesDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("c1", details.getStringExtra("circleID"));
        assertEquals("Family", details.getStringExtra("type"));
        // This simulates returning from details; the count stays 1, so reloading must not
        // duplicate rows.
        screens.get(0).pause().stop().restart().resume(); // details covered the list; back again
        idle();
        assertEquals(1, count(a));

        View delete = row(a, 0).findViewById(R.id.btn_listitem_circles_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting an owned circle removes the Circles node and every member's myCircles link, not
        // only mine.
        assertNull(read("Circles/c1"));
        assertNull(read("Users/" + me + "/myCircles/c1"));
        assertNull(read("Users/bob/myCircles/c1"));
        assertEquals(0, count(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.circles_background_image).getVisibility());
    }

    @Test
    public void anEmptyNameAndASecondOwnCircleAreRefused() {
        db.child("Users/" + me + "/fullName").setValue("Ann");
        Activity a = open();
        AlertDialog d = add(a);
        d.findViewById(R.id.btn_dialog_circle_save_submit).performClick();
        idle();
        assertEquals(a.getString(R.string.error_empty_string), ShadowToast.getTextOfLatestToast());
        // An empty name keeps the dialog open and writes nothing at all.
        assertTrue(d.isShowing());
        assertNull(read("Circles"));
        assertNull(read("Users/" + me + "/myCircles"));
        d.findViewById(R.id.btn_dialog_circle_save_cancel).performClick();

        circle("c1", me, me);
        int dialogs = ShadowDialog.getShownDialogs().size();
        add(a);
        assertEquals(a.getString(R.string.circles_count_error), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
