// Stand-in for the Maps SDK's CameraUpdateFactory (the Google Play services map renderer is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only zoom-to-point and fit-to-bounds updates exist here; the library also offers newLatLng,
 * zoomIn, zoomOut, zoomTo, zoomBy, scrollBy and newCameraPosition.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Fits the bounds inside the map view less padding pixels on each side; the map must have been laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
                if (viewWidth == 0 || viewHeight == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                return fit(bounds, viewWidth, viewHeight, padding, density, current);
            }
        };
    }

    /** Fits the bounds inside a width x height box less padding pixels on each side, whatever the view's size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
                return fit(bounds, width, height, padding, density, current);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density,
                                      CameraPosition current) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double top = Projection.worldY(bounds.northeast.latitude);
        double bottom = Projection.worldY(bounds.southwest.latitude);
        double spanX = lngSpan / 360.0;
        double spanY = bottom - top;
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double zoomX = spanX > 0 ? log2(availableWidth / (spanX * 256.0 * density)) : Double.POSITIVE_INFINITY;
        double zoomY = spanY > 0 ? log2(availableHeight / (spanY * 256.0 * density)) : Double.POSITIVE_INFINITY;
        double zoom = Math.min(zoomX, zoomY);
        LatLng center = new LatLng(Projection.latitude((top + bottom) / 2), bounds.southwest.longitude + lngSpan / 2);
        // The current tilt and bearing are kept here, whereas the library's newLatLngBounds update
        // always ends with tilt 0 and bearing 0.
        return new CameraPosition(center, (float) Math.min(zoom, GoogleMap.MAX_ZOOM), current.tilt, current.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
