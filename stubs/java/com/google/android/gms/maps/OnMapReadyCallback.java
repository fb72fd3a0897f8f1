// Stand-in for the Maps SDK's OnMapReadyCallback (the Google Play services map renderer is not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
