/*
 * Tests the main tracking screen for the active circle held in preferences. It covers who is
 * listed and marked on the map, which circle is shown, check-in notifications, and the tracking
 * switch on my own row. Each test seeds Circles/<id> as one map with a users child, plus
 * Users/<uid> and two locations per person. It then starts the screen and reads the list, the
 * static map and the location listeners the screen registers. The active circle is c1, named Home,
 * unless a test changes the preference, and my own profile is seeded first.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.functions.FirebaseFunctions;
import com.sylero.pathfinder.location.Location;
import com.sylero.pathfinder.location.TrackingService;
import com.sylero.pathfinder.location.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    @Before
    public void activeCircle() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // marker icons are made at once
        prefs().writeBoolean("profileCreated", true);
        prefs().write("activeCircle", "c1");
        prefs().write("activeCircleName", "Home");
        person(me, "Me", 10);
    }

    /** Circles/<id> with its members; all but me and bob share their location. */
    private void circle(String id, String type, String creator, boolean showEachOther, String... members) {
        Map<String, Object> users = new HashMap<>();
        for (String uid : members) {
            // Only me and bob are stored as not tracking, so bob's row can show the closed-sharing
            // text and my own switch starts off.
            users.put(uid, Map.of("fullName", uid, "isTracking", !uid.equals("bob") && !uid.equals(me)));
        }
        // The whole circle, users included, is written in one setValue, which replaces any earlier
        // c1, so shown can rebuild it on each call.
        db.child("Circles").child(id).setValue(Map.of("id", id, "name", id, "type", type,
                "generatedBy", creator, "isShowEachOther", showEachOther, "users", users));
    }

    /** Users/<uid> and its locations; the newest (lat, lat) is pushed first, an older one after it. */
    private void person(String uid, String name, double lat) {
        User user = new User();
        user.fullName = name;
        // The token is made from the name (Ann gives tok-Ann), so a check-in can be checked by the
        // tokens it targets.
        user.pushToken = "tok-" + name;
        db.child("Users").child(uid).setValue(user);
        for (int age : new int[]{1, 9}) {
            Location l = new Location();
            // The ages 1 and 9 minutes scale the coordinate: 20 gives (20,20) one minute ago and
            // (180,180) nine minutes ago. Because the newest point is pushed first, a marker at
            // (20,20) shows that the newest time wins, not the last push.
            l.latitude = lat * age;
            l.longitude = lat * age;
            l.time = System.currentTimeMillis() - age * 60000L;
            db.child("Locations").child(uid).push().setValue(l);
        }
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lv_family_tracker_users);
    }

    private static View row(Activity a, int i) {
        return list(a).getAdapter().getView(i, null, list(a));
    }

    private int listeners() {
        // Counts the location update listeners on the LocationManager, to check that reloading or
        // switching circles does not register another one.
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
    }

    private static Intent nextOpened(Activity a, Class<?> screen) {
        Intent i;
        do {
            // Skips intents for other screens and returns the first one for the given screen, or
            // null once none are left.
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().equals(screen.getName()));
        return i;
    }

    @Test
    public void membersAreListedAndMarkedAtTheirNewestPlaceAndOpenTheirHistory() {
        person("ann", "Ann", 20);
        person("bob", "Bob", 30);
        circle("c1", "Family", "ann", false, me, "ann", "bob");
        ActivityController<FamilyTrackerActivity> c = Robolectric.buildActivity(FamilyTrackerActivity.class).setup();
        idle();
        int listeners = listeners();
        c.pause().resume(); // a second load fits the camera again and keeps one location listener
        idle();
        Activity a = c.get();
        GoogleMap map = FamilyTrackerActivity.mMap;
        assertEquals(listeners, listeners());
        // The bounds cover every member's newest place: me at (10,10), ann at (20,20) and bob at
        // (30,30).
        assertEquals(new LatLng(30, 30), map.getLastCameraUpdate().getBounds().northeast);

        assertEquals(3, list(a).getAdapter().getCount());
        String[] names = {"Me", "Ann", "Bob"};
        for (int i = 0; i < 3; i++) {
            View r = row(a, i);
            assertEquals(names[i], ((TextView) r.findViewById(R.id.tv_listitem_family_title)).getText().toString());
            // Only my own row, the first, shows the tracking switch; every other row shows the go
            // button.
            assertEquals(i == 0, r.findViewById(R.id.sb_listitem_family_change).getVisibility() == View.VISIBLE);
            assertEquals(i != 0, r.findViewById(R.id.sb_listitem_family_go).getVisibility() == View.VISIBLE);
        }
        assertEquals("User closed location sharing",
                ((TextView) row(a, 2).findViewById(R.id.tv_listitem_family_text)).getText().toString());

        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("Ann", markers.get(0).getTitle());
        assertEquals(new LatLng(20, 20), markers.get(0).getPosition());
        assertEquals(new LatLng(30, 30), markers.get(1).getPosition());

        row(a, 1).performClick();
        CameraUpdate cam = map.getLastCameraUpdate();
        assertEquals(new LatLng(20, 20), cam.getTarget());
        // Tapping a member's row centres the camera on that member's newest place at zoom 16.
        assertEquals(16f, cam.getZoom(), 0);

        ImageButton myLocation = a.findViewById(R.id.btn_family_tracker_myLocation);
        myLocation.performClick();
        // The my-location layer starts enabled, so the first click turns the layer and icon off
        // and the second turns both back on.
        assertFalse(map.isMyLocationEnabled());
        assertEquals(R.drawable.location_icon_off, shadowOf(myLocation.getDrawable()).getCreatedFromResId());
        myLocation.performClick();
        assertTrue(map.isMyLocationEnabled());
        assertEquals(R.drawable.location_icon_on, shadowOf(myLocation.getDrawable()).getCreatedFromResId());

        row(a, 1).findViewById(R.id.sb_listitem_family_history).performClick();
        assertEquals("ann", nextOpened(a, UserHistoryActivity.class).getStringExtra("userId"));
        map.getOnMarkerClickListener().onMarkerClick(markers.get(1));
        Intent history = nextOpened(a, UserHistoryActivity.class);
        assertEquals("bob", history.getStringExtra("userId"));
        assertEquals("Bob", history.getStringExtra("userName"));
        // Tapping my own location dot opens my history under my id and the name Me.
        map.getOnMyLocationClickListener().onMyLocationClick(new android.location.Location("gps"));
        history = nextOpened(a, UserHistoryActivity.class);
        assertEquals(me, history.getStringExtra("userId"));
        assertEquals("Me", history.getStringExtra("userName"));
    }

    /** Rows (and markers + 1) the screen shows for circle c1 so made. */
    private int shown(String type, String creator, boolean showEachOther, String... members) {
        circle("c1", type, creator, showEachOther, members);
        Activity a = start(FamilyTrackerActivity.class);
        int rows = list(a).getAdapter().getCount();
        // Every listed member except me has a marker, so there is always one marker fewer than
        // rows.
        assertEquals(rows - 1, FamilyTrackerActivity.mMap.getMarkers().size());
        return rows;
    }

    @Test
    public void onlyMeIsShownToANonMemberAndInACompanyCircleThatHidesItsMembers() {
        person("ann", "Ann", 20);
        assertEquals(1, shown("Family", "ann", false, "ann"));
        assertEquals(1, shown("Company", "ann", false, me, "ann"));
        assertEquals(2, shown("Company", "ann", true, me, "ann"));
        assertEquals(2, shown("Company", me, false, me, "ann"));

        // back on the screen after the active circle changed to one I was removed from
        circle("c2", "Family", "ann", false, "ann");
        ActivityController<FamilyTrackerActivity> c = Robolectric.buildActivity(FamilyTrackerActivity.class).setup();
        idle();
        assertEquals(2, list(c.get()).getAdapter().getCount());
        prefs().write("activeCircle", "c2");
        c.pause().resume();
        idle();
        assertEquals(1, list(c.get()).getAdapter().getCount());
    }

    @Test
    public void theTitleExplainsOnceThenSwitchesTheActiveCircle() {
        person("cat", "Cat", 40);
        circle("c1", "Family", me, false, me);
        circle("c2", "Family", "cat", false, me, "cat");
        db.child("Users").child(me).child("myCircles").setValue(Map.of(
                "c1", Map.of("id", "c1", "name", "Home"), "c2", Map.of("id", "c2", "name", "Work")));
        Activity a = start(FamilyTrackerActivity.class);
        int listeners = listeners();
        TextView title = a.findViewById(R.id.toolbar_title);
        assertEquals("Home", title.getText().toString());

        title.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The first click shows an explanation and records it as seen; with a default of false,
        // the check fails if the key is missing.
        assertTrue(prefs().readBoolean("passed.selectGroup", false));
        info.dismiss();

        title.performClick();
        idle();
        Dialog select = ShadowDialog.getLatestDialog();
        ListView circles = select.findViewById(R.id.lv_dialog_circle_select);
        assertEquals(2, circles.getAdapter().getCount());
        // Position 1 is c2, because the myCircles children come in key order.
        circles.performItemClick(null, 1, 1);
        idle();
        assertEquals("c2", prefs().read("activeCircle"));
        assertEquals("Work", prefs().read("activeCircleName"));
        assertEquals("Work", title.getText().toString());
        // Switching circles must not add another location listener.
        assertEquals(listeners, listeners());
        assertFalse(select.isShowing());
        // c2 shows me and cat, and cat's marker is the only one.
        assertEquals(2, list(a).getAdapter().getCount());
        assertEquals("Cat", FamilyTrackerActivity.mMap.getMarkers().get(0).getTitle());
    }

    @Test
    public void checkInNotifiesTheOtherMembersAndAFailedOneSaysSo() {
        person("ann", "Ann", 20);
        person("bob", "Bob", 30);
        circle("c1", "Family", "ann", false, me, "ann", "bob");
        // Preset so that the first check-in click is expected to send at once, unlike the title,
        // whose first click only explains.
        prefs().writeBoolean("passed.checkIn", true);
        Activity a = start(FamilyTrackerActivity.class);
        FamilyTrackerActivity.userLocation = new android.location.Location("gps");

        a.findViewById(R.id.toolbar_button_checkin).performClick();
        idle();
        // One notification goes to each other member and none to me: two in all, addressed to
        // ann's and bob's push tokens, each titled with my name.
        assertEquals(2, FirebaseFunctions.outbox.size());
        HashSet<String> tokens = new HashSet<>();
        for (FirebaseFunctions.Notification n : FirebaseFunctions.outbox) {
            tokens.add(n.token);
            assertEquals("Me has checked in", n.title);
        }
        assertEquals(new HashSet<>(List.of("tok-Ann", "tok-Bob")), tokens);
        assertEquals(a.getString(R.string.tracking_checkin_successful), ShadowToast.getTextOfLatestToast());

        FirebaseFunctions.unavailable = true;
        a.findViewById(R.id.toolbar_button_checkin).performClick();
        idle();
        // With functions unavailable, nothing new is queued and the error toast shows.
        assertEquals(2, FirebaseFunctions.outbox.size());
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myRowSwitchStartsAndStopsTrackingForTheCircle() {
        circle("c1", "Family", me, false, me);
        Activity a = start(FamilyTrackerActivity.class);
        CompoundButton sw = row(a, 0).findViewById(R.id.sb_listitem_family_change);
        assertFalse(sw.isChecked());

        sw.setChecked(true);
        idle();
        // The preference key is locationTrackingEnabledFor followed by the circle id.
        assertTrue(prefs().readBoolean("locationTrackingEnabledForc1", false));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(true, read("Circles/c1/users/" + me + "/isTracking"));
        // A newly built row also reads the switch as on, so the state is stored and not just held
        // by the widget.
        assertTrue(((CompoundButton) row(a, 0).findViewById(R.id.sb_listitem_family_change)).isChecked());

        sw.setChecked(false);
        idle();
        // With a default of true, this passes only if the key was really written as false.
        assertFalse(prefs().readBoolean("locationTrackingEnabledForc1", true));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, read("Circles/c1/users/" + me + "/isTracking"));
    }
}
