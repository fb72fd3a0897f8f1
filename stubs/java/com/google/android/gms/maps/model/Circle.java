// Stand-in for the Maps SDK's Circle (the Google Play services map renderer is not available here).
package com.google.android.gms.maps.model;

public final class Circle {
    private final Overlays owner;
    /**
     * Fixed at creation here; the Maps SDK's Circle changes them with setCenter and setRadius.
     */
    final LatLng center;
    final double radius;
    final int strokeColor;
    final float strokeWidth;
    final float zIndex;

    Circle(Overlays owner, CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius must be >= 0");
        }
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }
}
