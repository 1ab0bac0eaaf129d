/*
 * Checks the tracking service through simulated GPS fixes. fix moves the clock on a minute,
 * simulates a fix stamped a minute earlier and idles. While the service runs, a fix must appear
 * once under Locations for the user, with its time, and as a single marker on the user's history
 * map. After the service is destroyed, or when location permission is denied, further fixes store
 * nothing.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sylero.pathfinder.location.TrackingService;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TrackingTest extends AppTest {

    /** A gps fix at the given place, taken a minute ago, a minute after the one before. */
    private void fix(double lat, double lng) {
        // Advancing the clock a minute before each fix keeps successive fixes a minute apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Stamped with the current elapsed time, so the fix is fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis() - 60000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    public void eachFixIsStoredUnderMyLocationsAndShowsInMyHistoryUntilTheServiceStops() {
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        fix(41.5, 29.25);
        // Read after the fix, so the stored time must be within one second of now minus 60000 ms.
        long now = System.currentTimeMillis();

        Map<?, ?> stored = (Map<?, ?>) read("Locations/" + me);
        assertEquals(1, stored.size());
        Map<?, ?> location = (Map<?, ?>) stored.values().iterator().next();
        assertEquals(41.5, location.get("latitude"));
        assertEquals(29.25, location.get("longitude"));
        assertEquals(now - 60000, (Long) location.get("time"), 1000);

        UserHistoryActivity history = start(UserHistoryActivity.class,
                new Intent(app, UserHistoryActivity.class).putExtra("userId", me).putExtra("userName", "Me"));
        // A one-element array lets the callback hand the map out of the lambda.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) history.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(new LatLng(41.5, 29.25), map[0].getMarkers().get(0).getPosition());

        service.destroy();
        // After destroy a new fix is not stored, so the count stays at one.
        fix(42, 30);
        assertEquals(1, ((Map<?, ?>) read("Locations/" + me)).size());
    }

    @Test
    public void withoutLocationPermissionNothingIsStored() {
        // With both location permissions denied, nothing is ever written under Locations.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(TrackingService.class).create();
        fix(41.5, 29.25);
        assertNull(read("Locations/" + me));
    }
}
