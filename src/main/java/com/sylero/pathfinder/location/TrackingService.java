/*
 * Background service that, when created with location permission, requests updates from whichever
 * of the GPS and network providers exist. It pushes each fix as a Location under Locations/<uid>.
 * onDestroy removes the listener, and START_STICKY asks the system to restart the service if it is
 * killed.
 */
package com.sylero.pathfinder.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.google.firebase.database.FirebaseDatabase;
import com.sylero.pathfinder.LoginActivity;

/**
 * While running, stores each location fix of this device under Locations/<uid>.
 */
public class TrackingService extends Service {

    private LocationManager locationManager;

    /**
     * Converts Android fixes into the app's own Location type; the fully qualified name keeps the
     * two types apart.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location fix) {
            // Fixes arriving after logout, when currentUser is null, are dropped.
            if (LoginActivity.currentUser == null) {
                return;
            }
            Location location = new Location();
            location.latitude = fix.getLatitude();
            location.longitude = fix.getLongitude();
            location.time = fix.getTime();
            FirebaseDatabase.getInstance().getReference().child("Locations")
                    .child(LoginActivity.currentUser.getUid()).push().setValue(location);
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

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // && binds tighter than ||, so this returns when there is no manager or when neither fine
        // nor coarse permission is granted, and no updates are requested.
        if (locationManager == null
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                // At least 5000 ms and 10 m between updates; when both providers exist, fixes from
                // each are stored.
                locationManager.requestLocationUpdates(provider, 5000, 10, listener);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when getSystemService gave no manager.
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
