// Stand-in for the fused location provider's LocationListener (a device service that needs Google Play services).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
