// Stand-in for the Maps SDK's Marker (the Google Play services map renderer is not available here).
package com.google.android.gms.maps.model;

public final class Marker {
    private final Overlays owner;
    /**
     * Fixed at creation here; the Maps SDK's Marker changes them through setPosition, setTitle and
     * setIcon.
     */
    final LatLng position;
    final String title;
    final String snippet;
    final BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;

    Marker(Overlays owner, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
