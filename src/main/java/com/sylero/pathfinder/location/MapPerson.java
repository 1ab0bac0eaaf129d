package com.sylero.pathfinder.location;

/**
 * One row of the main screen: a member's key, profile, address and newest position.
 */
public class MapPerson {
    public String key;
    public User user;
    public String address;
    public double latitude;
    public double longitude;

    /**
     * Until set, user and address are null and both coordinates are 0.
     */
    public MapPerson() {
    }
}
