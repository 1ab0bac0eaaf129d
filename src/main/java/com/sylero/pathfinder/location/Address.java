package com.sylero.pathfinder.location;

/**
 * A named place saved by the user under Addresses/<uid>/<push key>.
 */
public class Address {
    public String name;
    public double latitude;
    public double longitude;

    /**
     * Database reads map children to these public fields by name through this empty constructor.
     */
    public Address() {
    }
}
