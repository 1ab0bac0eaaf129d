// Stand-in for the Google Maps renderer: a camera move as data (target, zoom, bounds, padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the real CameraUpdate, which is opaque with no public getters, this one exposes target,
 * zoom, bounds and padding, and has a readable toString so that moves can be checked.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The new centre, or null when the update does not set one. */
    public LatLng getTarget() {
        return target;
    }

    /** The new zoom level, or null when the update does not set one. */
    public Float getZoom() {
        return zoom;
    }

    /** The bounds to fit, or null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** Padding in pixels around the bounds (0 when no bounds). */
    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + ", bounds=" + bounds + ", padding=" + padding + "}";
    }
}
