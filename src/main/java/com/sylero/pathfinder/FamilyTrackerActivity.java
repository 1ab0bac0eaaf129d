/*
 * Shows the members of the active circle from Firebase Realtime Database on a Google map and in a
 * list, and lets the user switch circles and send a check-in notification. onResume requests the
 * map, and onMapReady clears old markers and bounds, then starts a chain of single-value reads.
 * getTrackedUsers fills persons, getUserNames attaches each profile and calls generateMarkers once
 * every lookup has returned, and generateMarkers reads each member's newest location and starts a
 * getIcon task that adds a photo marker. The static persons list, with the current user placed at
 * index 0, is shared by these callbacks, the location listener from saveUserLocation, the getIcon
 * tasks and userCheckin. The static bounds builder and counter let the icon tasks fit the camera
 * to the markers after the last one is added.
 */
package com.sylero.pathfinder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.sylero.pathfinder.adapters.CircleSelectAdapter;
import com.sylero.pathfinder.adapters.FamilyTrackerListAdapter;
import com.sylero.pathfinder.location.Circle;
import com.sylero.pathfinder.location.MapPerson;
import com.sylero.pathfinder.location.Member;
import com.sylero.pathfinder.location.TrackingService;
import com.sylero.pathfinder.location.User;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Several fields are static so that the static nested getIcon task and the static
 * writeLocationShareForCircle method can reach the map, database and context without an activity
 * reference.
 */
@SuppressLint("StaticFieldLeak")
public class FamilyTrackerActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * getTrackedUsers adds the current user first, so index 0 is the user's own entry and later
     * indices follow the order of the circle's users children. The list is cleared in onResume and
     * onStop, so stale entries never carry into a reload.
     */
    public static ArrayList<MapPerson> persons = new ArrayList<>();
    /**
     * Appended in step with persons in getTrackedUsers: true for the user's own entry, then each
     * other member's isTracking value.
     */
    public static ArrayList<Boolean> permissions = new ArrayList<>();
    /**
     * Assigned in onMapReady and used by the location listener, the my-location button and
     * getIcon.onPostExecute, all of which assume the map has been delivered.
     */
    public static GoogleMap mMap;
    /**
     * Starts as the last known location read in onMapReady and is overwritten by every update from
     * the listener; the check-in button passes it to userCheckin.
     */
    public static Location userLocation;
    /**
     * Taken from the circle's generatedBy field each time getTrackedUsers reads the circle.
     */
    String adminUID;
    /**
     * Holds the listener currently registered with LocationManager so it can be removed in onPause
     * or before saveUserLocation registers a replacement.
     */
    LocationListener mLocationListener = null;
    /**
     * Reset for every load and set when the current uid appears among the circle's users; if it
     * stays false, the other members are dropped from persons.
     */
    Boolean isAMember = false;
    /**
     * One instance reused as persons[0] across reloads; getTrackedUsers resets its key and
     * address, and getUserNames fills its user.
     */
    MapPerson myself = new MapPerson();
    private final String TAG = this.getClass().getSimpleName();
    private final Context context = this;
    /**
     * Becomes true once the member list adapter has been set, which lets the location listener
     * fill the user's own address afterwards.
     */
    private Boolean listPopulated = false;
    /**
     * Counts finished name lookups in the current getUserNames pass; generateMarkers runs when it
     * equals persons.size().
     */
    private int namesArrived = 0;
    /**
     * Once true, location updates stop moving the camera; set by the first update or when
     * generateMarkers centres on persons[0].
     */
    private Boolean mapMovedToUserLocation = false;
    /**
     * Tracks the state of the my-location toggle button; it starts true because onMapReady enables
     * the map's my-location layer.
     */
    private Boolean myLocationEnabled = true;
    private FirebaseFunctions mFunctions;
    /**
     * Static, so the flag survives for the whole process. It is set after the first update whether
     * or not that update was written, so this screen pushes at most one location per process.
     */
    private static boolean firstLocationSavedToDB = false;
    /**
     * Root reference shared by the instance callbacks and the static writeLocationShareForCircle.
     */
    private static DatabaseReference mDatabase;
    private ProgressDialog pDialog = null;
    /**
     * Set in onCreate so writeLocationShareForCircle can read the activeCircle preference without
     * an instance.
     */
    private static Context staticContext;

    /**
     * Static bounds and counter are shared across all icon tasks; onMapReady resets them for each
     * load.
     */
    private static LatLngBounds.Builder builder = new LatLngBounds.Builder();
    private static int builderCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved locale is applied before setContentView, so any change it makes is in place
        // when the layout inflates.
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        setContentView(R.layout.activity_family_tracker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must be assigned before writeLocationShareForCircle is called from elsewhere, since that
        // method reads preferences through it.
        staticContext = this;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mFunctions = FirebaseFunctions.getInstance();


        // Shows a dialog with this message and an OK button when any of the requested permissions
        // is denied.
        DialogOnAnyDeniedMultiplePermissionsListener dialogPermissionListener =
                DialogOnAnyDeniedMultiplePermissionsListener.Builder
                        .withContext(this.context)
                        .withMessage("Permissions needed for application to work.")
                        .withButtonText(android.R.string.ok)
                        .build();
        // The request is not awaited; onMapReady, saveUserLocation and the my-location button each
        // check location permission again before use.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(dialogPermissionListener)
                .check();

        // Without a created profile the profile screen is opened on top, and onResume returns
        // early until the flag is set, so no map data loads.
        if (!Prefs.with(this.context).readBoolean("profileCreated", false)) {
            Intent i = new Intent(this.context, FamilyTrackerProfileActivity.class);
            this.context.startActivity(i);
        }

        // The dialog cannot be cancelled by the user and stays up until hidepDialog runs after the
        // check-in task completes.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        ImageButton toolbarBtnMenu = findViewById(R.id.toolbar_button_menu);
        Button toolbarButtonCheckin = findViewById(R.id.toolbar_button_checkin);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        // The first tap only shows an explanation and records passed.selectGroup; every later tap
        // opens the circle picker.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Prefs.with(context).contains("passed.selectGroup")) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                            .setMessage(context.getResources().getString(R.string.groups_menu_info_selectGroup))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                    // Written right after the hint is shown, so the hint appears once per
                    // installation of the preference.
                    Prefs.with(context).writeBoolean("passed.selectGroup", true);

                } else {
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_circle_select, null);
                    final AlertDialog alertD = new AlertDialog.Builder(context).create();

                    final ListView lv_dialog_circle_select = dialogView.findViewById(R.id.lv_dialog_circle_select);

                    // Filled in parallel, so the same index in both lists refers to the same
                    // circle and the click handler can read both by position.
                    final ArrayList<String> circleNames = new ArrayList<>();
                    final ArrayList<String> circleIds = new ArrayList<>();

                    // Reads the user's myCircles entries once; children that do not map to a
                    // Circle are skipped, so the dialog can show an empty list.
                    mDatabase
                            .child("Users")
                            .child(LoginActivity.currentUser.getUid())
                            .child("myCircles")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                                        Circle circle = data.getValue(Circle.class);
                                        if (circle != null) {
                                            circleNames.add(circle.name);
                                            circleIds.add(circle.id);
                                        }
                                    }
                                    CircleSelectAdapter circleSelectAdapter = new CircleSelectAdapter(context, circleNames, circleIds);
                                    lv_dialog_circle_select.setAdapter(circleSelectAdapter);
                                    lv_dialog_circle_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // The chosen id and name replace the active circle in
                                            // preferences, which getTrackedUsers,
                                            // writeLocationShareForCircle and the title read.
                                            Prefs.with(context).write("activeCircle", circleIds.get(position));
                                            Prefs.with(context).write("activeCircleName", circleNames.get(position));
                                            alertD.dismiss();
                                            // Calling onResume directly requests the map again,
                                            // and the resulting onMapReady clears markers and
                                            // reloads members for the new circle without leaving
                                            // the screen.
                                            onResume();
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Log.e(TAG, "onCancelled: get users error");
                                }
                            });
                    // The dialog opens at once with an empty list, and the adapter is attached
                    // when the database read returns.
                    alertD.setView(dialogView);

                    alertD.show();

                }
            }
        });

        toolbarBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FamilyTrackerMenuActivity.class);
                context.startActivity(i);
            }
        });

        // Same first-tap pattern as the title: the hint is shown once under passed.checkIn, and
        // later taps perform the check-in.
        toolbarButtonCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Prefs.with(context).contains("passed.checkIn")) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.groups_menu_info_title))
                            .setMessage(context.getResources().getString(R.string.groups_menu_info_checkIn))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                    Prefs.with(context).writeBoolean("passed.checkIn", true);

                } else {
                    // With no active circle there are no members to notify, so the tap does
                    // nothing and no dialog appears.
                    if (!Prefs.with(context).contains("activeCircle")) {
                        return;
                    }

                    // The progress dialog is dismissed in the completion listener on both success
                    // and failure.
                    showpDialog(R.string.groups_menu_checkingIn);
                    userCheckin(userLocation)
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {

                                    // On failure a Functions error carries a code and details,
                                    // which are read here, then the stack trace is printed and a
                                    // generic error toast is shown.
                                    if (!task.isSuccessful()) {
                                        Exception e = task.getException();
                                        if (e instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                            FirebaseFunctionsException.Code code = ffe.getCode();
                                            Object details = ffe.getDetails();
                                        }
                                        if (e != null) {
                                            e.printStackTrace();
                                        }

                                        Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();

                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.tracking_checkin_successful), Toast.LENGTH_SHORT).show();
                                    }
                                    hidepDialog();
                                }
                            });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // nothing to show until the profile has been created
        if (!Prefs.with(this.context).readBoolean("profileCreated", false)) {
            return;
        }

        // getMapAsync makes onMapReady run again, and that callback does the full reload, so every
        // resume refreshes markers, list and listener.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Both lists are emptied here so the reload started through onMapReady builds them from
        // nothing.
        persons.clear();
        permissions.clear();
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        if (Prefs.with(context).contains("activeCircleName")) {
            toolbarTitle.setText(Prefs.with(context).read("activeCircleName"));
        }

        // The user's full name is cached once in preferences; it is later used for the check-in
        // title and the own-history screen.
        if (!Prefs.with(context).contains("username")) {
            mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    try {
                        User user = dataSnapshot.getValue(User.class);
                        if (user != null) {
                            Prefs.with(context).write("username", user.fullName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: get users error");
                }
            });
        }

        final ImageButton myLocation = findViewById(R.id.btn_family_tracker_myLocation);


        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the layer is on, the tap turns the map's my-location layer off after a
                // permission check; otherwise it turns the layer back on.
                if (myLocationEnabled) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    myLocation.setImageResource(R.drawable.location_icon_off);
                    mMap.setMyLocationEnabled(false);
                    Toast.makeText(context, "Konumunuzun takibi durduruldu.", Toast.LENGTH_SHORT).show();
                } else {
                    myLocation.setImageResource(R.drawable.location_icon_on);
                    mMap.setMyLocationEnabled(true);

                }
                // The flag flips only after a change, because the permission check returns early
                // without toggling.
                myLocationEnabled = !myLocationEnabled;

            }
        });


    }

    /**
     * Writes the current user's isTracking flag under Circles/activeCircle/users/uid, the value
     * getTrackedUsers later reads into permissions. It needs mDatabase and staticContext from
     * onCreate and an activeCircle preference.
     */
    public static void writeLocationShareForCircle(boolean state) {
        mDatabase.child("Circles").child(Prefs.with(staticContext).read("activeCircle"))
                .child("users")
                .child(LoginActivity.currentUser.getUid())
                .child("isTracking").setValue(state);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The camera starts at a fixed point until a member or device location is known.
        LatLng initialPosition = new LatLng(41.0430127, 28.9364549);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(initialPosition));
        // Without either location permission the method stops after positioning the camera: no
        // reload, no listener and no click handlers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
        // Clears markers and bounds from any earlier pass before the members are loaded again.
        mMap.clear();
        builder = new LatLngBounds.Builder();
        builderCount = 1;

        // The background TrackingService is started only when location tracking has been enabled
        // in preferences.
        if (Prefs.with(this.context).readBoolean("locationTrackingEnabled", false)) {
            startService(new Intent(context, TrackingService.class));
        }
        // Starts the asynchronous chain getTrackedUsers, getUserNames, generateMarkers and getIcon
        // that fills persons and the map.
        getTrackedUsers();

        // Runs on every map load, so the previous listener is replaced rather than stacked.
        saveUserLocation();

        // Tapping the user's own location dot opens the history screen for the current uid with
        // the cached username.
        mMap.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
            @Override
            public void onMyLocationClick(@NonNull Location location) {

                Intent i = new Intent(context, UserHistoryActivity.class);
                i.putExtra("userId", LoginActivity.currentUser.getUid());
                String userName = Prefs.with(context).read("username");
                i.putExtra("userName", userName);
                context.startActivity(i);
            }
        });

        // The tag holds the member key set in getIcon.onPostExecute. Returning false keeps the
        // map's default marker behaviour after the history screen is started.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                Intent i = new Intent(context, UserHistoryActivity.class);
                i.putExtra("userId", marker.getTag().toString());
                i.putExtra("userName", marker.getTitle());
                context.startActivity(i);
                return false;
            }
        });

        // Picks the best enabled provider for default criteria and takes its last known fix, which
        // may be null until the listener reports a location.
        try {
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();

            userLocation = (locationManager != null) ? locationManager.getLastKnownLocation(locationManager
                    .getBestProvider(criteria, true)) : null;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers a listener on the network provider that records the device location, pushes one
     * location to the database, fills the user's own address in the list and centres the camera
     * once.
     */
    private void saveUserLocation() {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A circle switch reloads without a pause, so the previous listener is replaced here.
        if (locationManager != null && mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
        }
        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                try {
                    FamilyTrackerActivity.userLocation = location;

                    if (!firstLocationSavedToDB && Prefs.with(context).readBoolean("locationTrackingEnabled", false)) {
                        try {
                            // A push key is generated locally and its order follows creation time,
                            // so each saved location gets a new child.
                            String key = mDatabase.push().getKey();

                            if (key != null) {
                                // Stored under Locations/uid/key; generateMarkers reads the newest
                                // entry of this node ordered by time.
                                mDatabase.child("Locations").child(LoginActivity.currentUser.getUid()).child(key)
                                        .setValue(location);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    firstLocationSavedToDB = true;

                    // Index 0 is the user's own entry, added first by getTrackedUsers.
                    MapPerson mp = persons.get(0);

                    // An empty address means the placeholder from getTrackedUsers is still in
                    // place; generateMarkers replaces it with the geocoded address, which may be
                    // null, so this fills it in when the user has no stored location.
                    if (mp.address != null && mp.address.equals("") && listPopulated) {
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                        // Only the first result's first address line is kept.
                        mp.address = (addresses != null) ? addresses.get(0).getAddressLine(0) : null;
                        persons.set(0, mp);

                        // A new adapter is set so the list shows the updated address.
                        ListView listView = findViewById(R.id.lv_family_tracker_users);
                        listView.setAdapter(new FamilyTrackerListAdapter(context, persons));
                    }

                    // The camera is moved to the first reported location at zoom 12, and only if
                    // generateMarkers has not centred it already.
                    if (!mapMovedToUserLocation) {
                        LatLng newCam = new LatLng(location.getLatitude(), location.getLongitude());
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newCam, 12));
                        mapMovedToUserLocation = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Updates are requested from the network provider only when it exists, with a minimum
            // interval of 1 ms and a minimum distance of 1 m.
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1,
                        1, mLocationListener);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Emptying the shared list here means no reload data outlives the visible screen.
        persons.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener stops location updates while paused, and the null marks that none
        // is registered.
        if (mLocationListener != null) {
            // onResume registers a new listener once the map is ready again.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(mLocationListener);
            }
            mLocationListener = null;
        }
    }

    /**
     * Reverse-geocodes one result and returns its first address line, or null when the geocoder
     * returns null or throws.
     */
    public String getAddressFromLatLong(Double lat, Double lon) {
        try {
            Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());

            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            return (addresses != null) ? addresses.get(0).getAddressLine(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Rebuilds persons for the active circle: the user's own entry first, then other members when
     * the circle allows it, and then hands off to getUserNames.
     */
    private void getTrackedUsers() {

        // The reused myself entry is reset so a new pass starts with the current uid and the
        // empty-address placeholder.
        myself.key = LoginActivity.currentUser.getUid();
        myself.address = "";
        isAMember = false;
        permissions.add(true);

        persons.add(myself);

        // Reads the activeCircle preference; the circle node is fetched once.
        DatabaseReference circleRef = mDatabase.child("Circles").child(Prefs.with(this.context).read("activeCircle"));
        circleRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    Circle circle = dataSnapshot.getValue(Circle.class);
                    if (circle != null) {

                        adminUID = circle.generatedBy;

                        // When the circle hides members from each other, the user did not create
                        // it and its type is not Family, only the user's own entry is kept and
                        // names are fetched for it.
                        if (!circle.isShowEachOther && !circle.generatedBy.equals(LoginActivity.currentUser.getUid()) && !circle.type.equals("Family")) {
                            getUserNames();
                        } else {
                            mDatabase.child("Circles")
                                    .child(Prefs.with(context).read("activeCircle"))
                                    .child("users")
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            try {
                                                // A circle with no users children leaves persons
                                                // holding only the user's own entry.
                                                if (dataSnapshot.getChildrenCount() == 0) {
                                                    getUserNames();
                                                } else {
                                                    // Each child key is a member uid; isTracking and
                                                    // fullName are copied when the child parses as a
                                                    // Member, otherwise defaults are used.
                                                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                                                        Member member = data.getValue(Member.class);
                                                        Member user = new Member();
                                                        if (member != null) {
                                                            user.isTracking = member.isTracking;
                                                            user.fullName = member.fullName;
                                                        }
                                                        user.id = data.getKey();

                                                        MapPerson mp = new MapPerson();
                                                        mp.key = user.id;
                                                        // The current user is already at index 0, so a
                                                        // matching key only marks membership instead of
                                                        // adding a duplicate.
                                                        if (!user.id.equals(LoginActivity.currentUser.getUid())) {
                                                            permissions.add(user.isTracking);
                                                            persons.add(mp);
                                                        } else {
                                                            isAMember = true;
                                                        }
                                                    }
                                                    // If the user is not among the circle's users,
                                                    // persons is reduced to the user's own entry before
                                                    // the names are fetched.
                                                    if (isAMember) {
                                                        getUserNames();
                                                    } else {
                                                        persons.clear();
                                                        persons.add(myself);
                                                        getUserNames();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Starts one Users read per entry in persons and captures each index, so every callback writes
     * back to the entry it was started for.
     */
    private void getUserNames() {
        Log.d(TAG, "persons: getUserNames: start");
        // Reset so the count for this pass starts at zero.
        namesArrived = 0;
        for (int i = 0; i < persons.size(); i++) {

            final int finalI = i;
            mDatabase.child("Users").child(persons.get(i).key)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            User user = dataSnapshot.getValue(User.class);

                            if (user != null) {
                                // The profile is stored only when it has a non-empty name and the
                                // index is still in range, since onResume or onStop may have
                                // cleared the list in the meantime.
                                if (user.fullName != null && !user.fullName.equals("") && persons != null && persons.size() != 0) {
                                    if (finalI < persons.size()) {
                                        MapPerson mp = persons.get(finalI);
                                        mp.user = user;
                                        persons.set(finalI, mp);
                                    }
                                }
                            }
                            // Only the last callback to arrive triggers generateMarkers, so the
                            // markers are built once per pass over persons, with every name in.
                            if (++namesArrived == persons.size()) {
                                generateMarkers();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.e(TAG, "onCancelled: get user name error");
                            // A cancelled read also counts, so one failed lookup still lets
                            // generateMarkers run.
                            if (++namesArrived == persons.size()) {
                                generateMarkers();
                            }
                        }
                    });
        }
    }

    /**
     * For each person, reads the single newest location ordered by time, starts a photo marker for
     * everyone but index 0 and stores the coordinates and address on the entry.
     */
    private void generateMarkers() {
        Log.d(TAG, "persons: generateMarkers: start");
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_icon5);

        for (int i = 0; i < persons.size(); i++) {

            final int finalI = i;
            mDatabase.child("Locations").child(persons.get(i).key)
                    .orderByChild("time")
                    .limitToLast(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            Log.d(TAG, "persons Locations: start");

                            // A person without stored locations still gets the list shown, with
                            // whatever data persons holds at that point.
                            if (dataSnapshot.getChildrenCount() == 0) {
                                ListView listView = findViewById(R.id.lv_family_tracker_users);
                                listView.setAdapter(new FamilyTrackerListAdapter(context, persons));
                                listPopulated = true;
                            }
                            for (DataSnapshot data : dataSnapshot.getChildren()) {

                                //get location data from firebase
                                com.sylero.pathfinder.location.Location location = data.getValue(com.sylero.pathfinder.location.Location.class);
                                if (location != null) {
                                    try {

                                        // Index 0 gets no marker; the user's own position is shown
                                        // by the map's my-location layer.
                                        if (finalI != 0) {

                                            // The marker task takes the photo URL and name from
                                            // the profile getUserNames attached; a missing profile
                                            // throws here, the exception is caught and no marker
                                            // is started.
                                            getIcon gi = new getIcon
                                                    (context,
                                                            persons.get(finalI).user.photoUrl,
                                                            location.latitude,
                                                            location.longitude,
                                                            persons.get(finalI).user.fullName,
                                                            persons.get(finalI).key
                                                    );
                                            gi.execute();

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        MapPerson mp = persons.get(finalI);
                                        mp.latitude = location.latitude;
                                        mp.longitude = location.longitude;
                                        // The address comes from getAddressFromLatLong and is null
                                        // when geocoding fails.
                                        mp.address = getAddressFromLatLong(mp.latitude, mp.longitude);
                                        persons.set(finalI, mp);

                                        // The list and camera are updated when the callback for
                                        // the last index runs, whatever order the other reads
                                        // finish in, and the camera centres on persons[0] at zoom
                                        // 12.
                                        if (finalI == persons.size() - 1) {
                                            Log.d(TAG, "persons: onDataChange: listview created");
                                            ListView listView = findViewById(R.id.lv_family_tracker_users);
                                            listView.setAdapter(new FamilyTrackerListAdapter(context, persons));
                                            LatLng newCam = new LatLng(persons.get(0).latitude, persons.get(0).longitude);
                                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newCam, 12));
                                            mapMovedToUserLocation = true;
                                            listPopulated = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * Converts by dividing by the screen density and truncating: at density 2.0, 301 px gives
     * 150.5, returned as 150.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Downloads a member's photo off the main thread, crops it to a circle, scales it to a square
     * icon, then adds the marker and extends the shared bounds on the main thread.
     */
    private static class getIcon extends AsyncTask<Void, Void, Void> {

        private String link;
        private String name;
        private String key;
        private Double latitude = null, longitude = null;
        private RoundedBitmapDrawable vectorDrawable;
        BitmapDescriptor finalBitmap;
        @SuppressLint("StaticFieldLeak")
        private Context context;

        getIcon(Context context, String url, Double latitude, Double longitude, String name, String key) {
            this.context = context;
            this.link = url;
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Side length in pixels of the finished marker icon.
         */
        int icon_size = 150;


        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // The icon is only built when the pin drawable resolves; otherwise finalBitmap
                // stays null.
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pin_icon5);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    // Opens the photo URL, decodes the stream into a bitmap and closes the stream
                    // and connection before building the icon.
                    URL url = new URL(link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    connection.disconnect();
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    // Circular rendering makes the drawable draw the photo as a circle instead of
                    // a rectangle.
                    roundedBitmapDrawable.setCircular(true);

                    int targetHeight = roundedBitmapDrawable.getIntrinsicHeight();
                    int targetWidth = roundedBitmapDrawable.getIntrinsicWidth();
                    roundedBitmapDrawable.setBounds(0, 0, targetWidth, targetHeight);

                    // The canvas matches the photo's intrinsic size, so the circle is drawn at
                    // full resolution before scaling.
                    Bitmap finalIcon = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalIcon);

                    roundedBitmapDrawable.draw(canvas);
                    // Scales to 150 by 150 without filtering, passed as false.
                    finalIcon = Bitmap.createScaledBitmap(finalIcon, icon_size, icon_size, false);

                    // Any exception in the download or drawing leaves finalBitmap as it was and is
                    // only printed.
                    finalBitmap = BitmapDescriptorFactory.fromBitmap(finalIcon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(finalBitmap).title(name));
            // The member key is stored on the marker so the marker click listener can open that
            // member's history.
            marker.setTag(key);
            // Every marker widens the shared bounds that are built once the counter reaches
            // persons.size().
            builder.include(marker.getPosition());

            builderCount += 1;
            // builderCount starts at 1 because index 0 (the current user) never gets a getIcon
            // task, so the bounds are built once every other person's icon has arrived.
            if (builderCount == persons.size()) {
                LatLngBounds bounds = builder.build();

                //initialize the padding for map boundaries
                final int padding = 150;
                //create the camera
                CameraUpdate cam = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                try {
                    mMap.animateCamera(cam);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Collects push tokens from every other person, reverse-geocodes the given location and calls
     * the sendCustomNotification function, returning a task with the function's String result.
     */
    private Task<String> userCheckin(Location location) {
        ArrayList<String> pushTokens = new ArrayList<>();

        for (MapPerson mp : persons) {

            if (mp.key != null) {
                if (!mp.key.equals(LoginActivity.currentUser.getUid())) {
                    try {
                        // An entry without a profile throws here; the exception is logged and that
                        // person's token is skipped.
                        pushTokens.add(mp.user.pushToken);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                }
            }
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        String addressLine = null;
        try {
            // The geocoding result may be empty or unavailable. On failure addressLine stays null
            // and is sent as the notification content.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null) {
                addressLine = addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tokens are sent as a JSON array in the order of persons.
        JSONArray tokenArray = new JSONArray();

        for (String token : pushTokens) {
            tokenArray.put(token);
        }
        Map<String, Object> data = new HashMap<>();
        // The title uses the cached username, which onResume stores once the profile has been
        // read.
        data.put("title", Prefs.with(context).read("username") + " has checked in");
        data.put("content", addressLine);
        data.put("pushToken", tokenArray);

        // Calls the HTTPS callable with title, content and pushToken fields and maps the result's
        // data to a String.
        return mFunctions
                .getHttpsCallable("sendCustomNotification")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        return (String) task.getResult().getData();
                    }
                });
    }

    /**
     * The message is set only when the dialog is not already visible, so a second call keeps the
     * current text.
     */
    private void showpDialog(int message) {
        if (!pDialog.isShowing()) {
            pDialog.setMessage(getResources().getString(message));
        }
        pDialog.show();
    }

    /**
     * Dismissal is skipped while the activity is finishing, and any error raised by dismiss is
     * logged instead of thrown.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            if (!isFinishing()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }
}
