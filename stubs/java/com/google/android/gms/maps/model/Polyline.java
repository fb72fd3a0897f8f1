// Stand-in for the Maps SDK's Polyline (the Google Play services map renderer is not available here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Overlays owner;
    final List<LatLng> vertices;
    final float width;
    final int color;

    Polyline(Overlays owner, PolylineOptions options) {
        this.owner = owner;
        this.vertices = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(vertices);
    }

    public void remove() {
        owner.remove(this);
    }
}
