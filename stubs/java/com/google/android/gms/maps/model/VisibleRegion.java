// Stand-in for the Maps SDK's VisibleRegion (the Google Play services map renderer is not available here).
package com.google.android.gms.maps.model;

/** The part of the map on screen; the stand-in camera never tilts or rotates, so this is the bounds box. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
