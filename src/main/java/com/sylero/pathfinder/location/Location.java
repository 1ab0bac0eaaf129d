package com.sylero.pathfinder.location;

/**
 * One stored position under Locations/<uid>/<push key>; time is in milliseconds.
 */
public class Location {
    /**
     * This class shares its name with android.location.Location, so TrackingService names the
     * platform class in full.
     */
    public double latitude;
    public double longitude;
    public long time;

    public Location() {
    }
}
