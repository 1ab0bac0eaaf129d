/*
 * Shows one user's recorded locations on a Google map as azure markers joined in order by black
 * line segments, with the camera fitted around them. onCreate reads the user id and name from the
 * launching Intent and asks for the map. Once the map is ready, onMapReady loads the last 48 hours
 * from the Firebase node Locations/<userId>, but only if a location permission is granted. The
 * options menu opens a date range picker, and its choice clears the map and reloads through the
 * second getUserHistory overload. Both loaders draw with the shared lastLocation, builder and
 * progress dialog, and both need mMap to be set.
 */
package com.sylero.pathfinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
import com.sylero.pathfinder.location.Location;
import com.sylero.pathfinder.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UserHistoryActivity extends AppCompatActivity implements OnMapReadyCallback {
    private final String TAG = getClass().getSimpleName();
    /**
     * Holds the activity itself so the anonymous listeners below can pass it where a Context is
     * needed without writing UserHistoryActivity.this.
     */
    private final Context context = this;
    private GoogleMap mMap;
    /**
     * Static, and set again to the database root by every onCreate, so all instances share
     * whichever reference was set last.
     */
    private static DatabaseReference mDatabase;
    private ProgressDialog pDialog;
    String userId;
    String userName;
    /**
     * The previously drawn point. Each new point draws a segment from it, and null means the next
     * point starts a path with no segment.
     */
    Location lastLocation = null;
    /**
     * Collects every drawn position so the camera can be fitted to them. The range reload replaces
     * it so old points are dropped from the fit.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    /**
     * Counts points added by the 48-hour load. LatLngBounds.Builder.build throws when nothing was
     * included, so the camera fit there is skipped at zero.
     */
    int builderCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_history);
        // Retrieve a reference to the Firebase Database
        mDatabase = FirebaseDatabase.getInstance().getReference();

        Intent intent = getIntent();
        this.userId = intent.getStringExtra("userId");
        this.userName = intent.getStringExtra("userName");

        // The action bar title is the name passed in the Intent, not one read from the database.
        this.setTitle(userName);

        // One dialog is reused by every load. It is not cancelable, so it stays until a database
        // callback hides it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later, and history loading starts there rather than here
        // because drawing needs mMap.
        fragment.getMapAsync(this);

        // Last two days
        ((TextView) findViewById(R.id.tv_user_history_dateRange)).setText(String.format("%s - %s", Utils.getShortTimeString(System.currentTimeMillis() - 172800000L), Utils.getShortTimeString(System.currentTimeMillis())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates the menu that holds the date range action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_user_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The range is drawn on this screen's map, so it can be picked once the map is ready.
        if (item.getItemId() == R.id.action_user_history_select_date && mMap != null) {
            // The picker reports each end as year, month and day. The start becomes that day's
            // midnight and the end that day's last millisecond, so whole days are covered.
            SmoothDateRangePickerFragment smoothDateRangePickerFragment = SmoothDateRangePickerFragment.newInstance(
                    new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                        @Override
                        public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                                   int yearStart, int monthStart,
                                                   int dayStart, int yearEnd,
                                                   int monthEnd, int dayEnd) {

                            // For a single picked day without a clock change the range is start to
                            // start + 86,399,999 ms, and the reload keeps records at both ends.
                            getUserHistory(context, userId, componentTimeToTimestampStart(yearStart, monthStart, dayStart), componentTimeToTimestampEnd(yearEnd, monthEnd, dayEnd));
                            ((TextView) findViewById(R.id.tv_user_history_dateRange)).setText(String.format("%s - %s", Utils.getShortTimeString(componentTimeToTimestampStart(yearStart, monthStart, dayStart)), Utils.getShortTimeString(componentTimeToTimestampStart(yearEnd, monthEnd, dayEnd))));
                        }
                    });
            smoothDateRangePickerFragment.show(getFragmentManager(), "smoothDateRangePicker");
        }
        // The superclass result is returned for every item, including the picker action.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the picked day at 00:00:00 local time. Month is 0-based as Calendar expects, and the
     * picker passes that value unchanged.
     */
    private long componentTimeToTimestampStart(int year, int month, int day) {

        // Calendar.getInstance starts at the current moment in the default zone. Overwriting every
        // field from year down to millisecond removes the current time of day from the result.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        // HOUR_OF_DAY is the 24-hour field, so 0 is midnight whatever the AM/PM field held.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Log.d(TAG, "componentTimeToTimestampStart: " + calendar.getTimeInMillis());
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the picked day at 23:59:59.999 local time, its last moment.
     */
    private long componentTimeToTimestampEnd(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        // 23:59:59.999 is the last millisecond before the next day's midnight, so the inclusive
        // filter misses no record of that day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        Log.d(TAG, "componentTimeToTimestampEnd: " + calendar.getTimeInMillis());
        return calendar.getTimeInMillis();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Setting mMap is what enables the date picker menu action, which checks it for null.
        mMap = googleMap;

        // Initial camera position
        LatLng initialPosition = new LatLng(41.0430127, 28.9364549);
        // A fixed starting point, shown until loaded points move the camera. The zoom is left
        // unchanged here.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(initialPosition));

        // If neither fine nor coarse location permission is granted, the method returns here: no
        // history is loaded, no marker listener is set and the map stays at the initial position.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(false);
        // Zoom 10 is used until the fitted bounds from a successful load replace it.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(10));

        getUserHistory(context, userId);

        // A click fills the marker's snippet with a reverse-geocoded address once the lookup
        // returns.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                final LatLng position = marker.getPosition();
                // The lookup may use the network, so it runs off the main thread; any failure is
                // caught and the snippet stays unset.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            // Asks for at most one address for the marker's exact position.
                            List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                            if (addresses != null) {
                                final String address = addresses.get(0).getAddressLine(0);
                                // Marker changes must happen on the main thread, so the result is
                                // posted back with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        marker.setSnippet(address);
                                        marker.showInfoWindow();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Returning false keeps the map's default click behaviour, so the camera centres
                // on the marker and its info window opens with the time title at once. The snippet
                // is added when the lookup finishes.
                return false;
            }
        });
    }

    /**
     * Loads points from the last 48 hours, ordered by their "time" child on the server.
     */
    private void getUserHistory(final Context context, String userId) {
        showpDialog(context, R.string.loading);
        // 172800000 ms = 48 × 3,600,000 ms, so this is exactly 48 hours before now.
        final long starttime = System.currentTimeMillis() - 172800000L;
        // orderByChild("time").startAt(starttime) returns only children whose time is at least
        // starttime, ascending by time, so segments join points in chronological order. The
        // single-value listener fires once, so points added later are not drawn.
        mDatabase.child("Locations").child(userId).orderByChild("time").startAt(starttime).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The dialog is hidden before drawing, so it is gone even if drawing throws.
                hidepDialog();
                for (DataSnapshot userLocationSnapshot : dataSnapshot.getChildren()) {
                    // Children that do not map to a Location give null and are skipped without
                    // breaking the path.
                    Location loc = userLocationSnapshot.getValue(Location.class);
                    if (loc != null) {
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .title(Utils.getTimeString(loc.time))
                                .position(new LatLng(loc.latitude, loc.longitude))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                        builder.include(marker.getPosition());
                        builderCount++;

                        // The first point has no predecessor and gets only a marker. Three points,
                        // for example, give three markers and two segments.
                        if (lastLocation != null) {
                            PolylineOptions line = new PolylineOptions()
                                    .add(new LatLng(lastLocation.latitude, lastLocation.longitude), new LatLng(loc.latitude, loc.longitude))
                                    .width(8).color(Color.BLACK);

                            mMap.addPolyline(line);
                        }
                        lastLocation = loc;
                    }
                }
                if (builderCount != 0) {
                    try {
                        // Pads the fitted bounds by 150 pixels on each side. An exception from
                        // building the bounds or moving the camera is sent to Crashlytics instead
                        // of ending the activity.
                        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
                        mMap.animateCamera(update);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hidepDialog();
                // Hides the dialog and reports the error through Utils when the read is rejected
                // or cancelled.
                Utils.errorOccured(context);
            }
        });
    }

    /**
     * Reloads history for [starttime, endtime]. It downloads every record for the user and filters
     * on the device, with both ends included.
     */
    private void getUserHistory(final Context context, String userId, final long starttime, final long endtime) {
        // Resets the path and the bounds, and clears every marker and line, so the new range is
        // neither joined to nor fitted around the previous drawing. mMap is known to be set
        // because the menu action checks it.
        lastLocation = null;
        builder = new LatLngBounds.Builder();
        mMap.clear();
        showpDialog(context, R.string.loading);
        // Without an orderBy call, Firebase returns children in key order, and the segments follow
        // that order.
        mDatabase.child("Locations").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hidepDialog();
                // An empty node returns with nothing drawn and the camera unchanged, after the map
                // was already cleared.
                if (dataSnapshot.getChildrenCount() == 0L) {
                    return;
                } else {
                    for (DataSnapshot userLocationSnapshot : dataSnapshot.getChildren()) {
                        Location loc = userLocationSnapshot.getValue(Location.class);
                        // Both bounds are inclusive. A record stamped exactly at endtime, which is
                        // 23:59:59.999, is drawn.
                        if (loc != null && loc.time >= starttime && loc.time <= endtime) {
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .title(Utils.getTimeString(loc.time))
                                    .position(new LatLng(loc.latitude, loc.longitude))
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                            builder.include(marker.getPosition());

                            if (lastLocation != null) {
                                PolylineOptions line = new PolylineOptions()
                                        .add(new LatLng(lastLocation.latitude, lastLocation.longitude), new LatLng(loc.latitude, loc.longitude))
                                        .width(8).color(Color.BLACK);

                                mMap.addPolyline(line);
                            }
                            lastLocation = loc;
                        }
                    }
                }
                try {
                    // When no record falls within the range, the builder is empty and build
                    // throws. The exception is caught here and the camera stays where it was.
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
                    mMap.animateCamera(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hidepDialog();
                Utils.errorOccured(context);
            }
        });
    }

    /**
     * The dialog is created in onCreate, so calling this before onCreate throws. The message is
     * only set when the dialog is not already showing.
     */
    private void showpDialog(Context context, int msg) {
        if (!pDialog.isShowing()) {
            pDialog.setMessage(context.getResources().getString(msg));
        }
        // Calling show on a dialog that is already showing leaves it on screen with its earlier
        // message.
        pDialog.show();
    }

    private void hidepDialog() {
        // Dismisses only a showing dialog, so both database callbacks can call this without
        // checking first.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
