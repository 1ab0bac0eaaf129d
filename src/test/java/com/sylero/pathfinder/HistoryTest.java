/*
 * Tests the location history screen for the user ann. Points are pushed under Locations/ann, the
 * screen is opened with that id and name, and the map's markers, polylines and camera bounds are
 * read back along with the date range label. By default the last 48 hours are shown. Picking days
 * in the menu's range dialog replaces them with points from the start of the first day to the end
 * of the last. A failed read closes the loading dialog and shows an error toast.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.sylero.pathfinder.location.Location;
import com.sylero.pathfinder.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTest {

    private void point(double lat, double lng, long time) {
        Location l = new Location();
        l.latitude = lat;
        l.longitude = lng;
        l.time = time;
        // Each push adds a new key in insertion order; the tests push points out of time order,
        // and the screen must still sort them by time.
        db.child("Locations/ann").push().setValue(l);
    }

    private static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, second);
        // Milliseconds are cleared so each time is exact to the second, which matters for the
        // 30-second boundary checks.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private Activity open() {
        Intent i = new Intent(app, UserHistoryActivity.class).putExtra("userId", "ann").putExtra("userName", "Ann");
        return start(UserHistoryActivity.class, i);
    }

    private static GoogleMap map(Activity a) {
        // The map arrives through a callback; the one-element array lets the lambda store it, and
        // idle lets the callback run before the map is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((UserHistoryActivity) a).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static List<LatLng> positions(GoogleMap map) {
        List<LatLng> list = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            list.add(m.getPosition());
        }
        return list;
    }

    /** Picks the days (months 0-based) in the menu's range picker and presses OK. */
    private static void pickRange(Activity a, int y1, int m1, int d1, int y2, int m2, int d2) {
        shadowOf(a).clickMenuItem(R.id.action_user_history_select_date);
        idle();
        // The dialog's two date pickers are found by their start and end tags inside its window.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.getWindow().getDecorView().findViewWithTag("start")).updateDate(y1, m1, d1);
        ((DatePicker) picker.getWindow().getDecorView().findViewWithTag("end")).updateDate(y2, m2, d2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String range(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_user_history_dateRange)).getText().toString();
    }

    @Test
    public void theLastTwoDaysAreJoinedOnTheMapAndAPickedRangeReplacesThem() {
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        point(4, 2, now - hour);
        point(9, 9, now - 50 * hour);
        point(1, 1, now - 30 * hour);
        point(2, 3, now - 20 * hour);
        point(7, 7, at(2020, Calendar.MARCH, 10, 12, 0, 0));
        point(8, 6, at(2020, Calendar.MARCH, 11, 12, 0, 0));
        Activity a = open();
        GoogleMap map = map(a);

        assertEquals("Ann", a.getTitle().toString());
        // Only the points from the last 48 hours appear, so the 50-hour-old point and the older
        // dated ones are left out. They are ordered by time, 30, 20 and 1 hours ago, not in push
        // order.
        assertEquals(List.of(new LatLng(1, 1), new LatLng(2, 3), new LatLng(4, 2)), positions(map));
        // Three points give two polylines, one for each consecutive pair; the second joins the
        // 20-hour and 1-hour points.
        assertEquals(2, map.getPolylines().size());
        assertEquals(List.of(new LatLng(2, 3), new LatLng(4, 2)), map.getPolylines().get(1).getPoints());
        CameraUpdate cam = map.getLastCameraUpdate();
        assertEquals(new LatLng(1, 1), cam.getBounds().southwest);
        // The bounds take the extremes of latitude and longitude separately: latitudes 1, 2, 4 and
        // longitudes 1, 3, 2 give southwest (1,1) and northeast (4,3).
        assertEquals(new LatLng(4, 3), cam.getBounds().northeast);
        assertEquals(Utils.getShortTimeString(now - 48 * hour) + " - " + Utils.getShortTimeString(now), range(a));

        pickRange(a, 2020, Calendar.MARCH, 10, 2020, Calendar.MARCH, 11);
        assertEquals(List.of(new LatLng(7, 7), new LatLng(8, 6)), positions(map));
        assertEquals(1, map.getPolylines().size());
        // For (7,7) and (8,6), the northeast corner combines latitude 8 with longitude 7.
        assertEquals(new LatLng(8, 7), map.getLastCameraUpdate().getBounds().northeast);
        assertEquals("10.03.2020 - 11.03.2020", range(a));
    }

    @Test
    public void aRefusedReadHidesTheLoadingDialogAndShowsTheError() {
        FirebaseDatabase.deniedReads.add("Locations/ann");
        Activity a = open();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The first failed load shows one toast; the range pick below fails again and adds a
        // second.
        assertEquals(1, ShadowToast.shownToastCount());
        pickRange(a, 2020, Calendar.JANUARY, 1, 2020, Calendar.JANUARY, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRangeKeepsItsWholeDaysOnlyAndAnEmptyRangeShowsNothing() {
        // These points sit 30 seconds on either side of the picked range's first and last
        // midnights, with one inside on the leap day, so both ends are tested.
        point(1, 1, at(2020, Calendar.FEBRUARY, 26, 23, 59, 30));
        point(2, 2, at(2020, Calendar.FEBRUARY, 27, 0, 0, 30));
        point(3, 3, at(2020, Calendar.FEBRUARY, 29, 12, 0, 0));
        point(4, 4, at(2020, Calendar.MARCH, 1, 23, 59, 30));
        point(5, 5, at(2020, Calendar.MARCH, 2, 0, 0, 30));
        Activity a = open();
        GoogleMap map = map(a);

        pickRange(a, 2020, Calendar.FEBRUARY, 27, 2020, Calendar.MARCH, 1);
        // The points 30 seconds before the first day and 30 seconds after the last day are
        // dropped, while the one 30 seconds before the last day ends is kept.
        assertEquals(List.of(new LatLng(2, 2), new LatLng(3, 3), new LatLng(4, 4)), positions(map));
        assertEquals("27.02.2020 - 01.03.2020", range(a));

        CameraUpdate before = map.getLastCameraUpdate();
        pickRange(a, 2020, Calendar.JANUARY, 1, 2020, Calendar.JANUARY, 2);
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, map.getPolylines().size());
        // An empty range clears the markers and lines but leaves the camera where it was; the
        // label still updates.
        assertEquals(before, map.getLastCameraUpdate());
        assertEquals("01.01.2020 - 02.01.2020", range(a));
    }
}
