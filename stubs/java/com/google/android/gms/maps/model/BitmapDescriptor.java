// Stand-in for the Maps SDK's BitmapDescriptor (the Google Play services map renderer is not available here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image, already decoded. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
