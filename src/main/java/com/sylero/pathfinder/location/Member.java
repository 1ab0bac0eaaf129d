package com.sylero.pathfinder.location;

/**
 * A member of a circle as stored under Circles/<circleId>/users/<uid>.
 */
public class Member {
    public String id;
    public String fullName;
    public boolean isTracking;
    public String pushToken;

    /**
     * Fields missing from the stored node keep Java defaults: null, and false for isTracking.
     */
    public Member() {
    }
}
