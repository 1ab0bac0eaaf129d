// Stand-in for the Google Maps renderer: names a marker image (a resource, a bitmap or a default
// marker hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + description + "}";
    }
}
