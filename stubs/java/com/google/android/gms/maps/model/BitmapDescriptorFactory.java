// Stand-in for the Maps SDK's BitmapDescriptorFactory (the Google Play services map renderer is not available here).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by the stand-in MapView, as the map SDK is initialised when a map is created. */
    public static synchronized void initialize(Context c) {
        if (context == null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    /** Decodes the image resource; a drawable that is not a bitmap (a shape or vector) is drawn at its own size. */
    public static BitmapDescriptor fromResource(int resourceId) {
        Context c;
        synchronized (BitmapDescriptorFactory.class) {
            c = context;
        }
        if (c == null) {
            throw new IllegalStateException("BitmapDescriptorFactory is not initialized: create a MapView first");
        }
        Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), resourceId);
        if (bitmap == null) {
            Drawable drawable = c.getResources().getDrawable(resourceId, c.getTheme());
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
        }
        return new BitmapDescriptor(bitmap);
    }
}
