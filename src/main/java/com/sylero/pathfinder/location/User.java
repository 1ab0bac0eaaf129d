package com.sylero.pathfinder.location;

/**
 * A profile as stored under Users/<uid>.
 */
public class User {
    public String fullName;
    public String photoUrl;
    public String pushToken;

    /**
     * Children missing from Users/<uid> leave these fields null.
     */
    public User() {
    }
}
