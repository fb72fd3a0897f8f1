// Stand-in part of the Maps SDK renderer (needs Google Play services): one map's markers, lines and circles, drawn flat.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/** Keeps what was added to one GoogleMap, in drawing order, and finds the marker under a screen point. */
public final class Overlays {
    public interface Listener {
        void onOverlaysChanged();

        /** The marker whose info window is now shown, or null when it was closed. */
        void onInfoWindowChanged(Marker shown);
    }

    private static final int DEFAULT_MARKER_COLOR = 0xffd32f2f;
    private static final float DEFAULT_MARKER_WIDTH_DP = 24f;
    private static final float DEFAULT_MARKER_HEIGHT_DP = 40f;

    private final Listener listener;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private Marker infoWindowMarker;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Overlays(Listener listener) {
        this.listener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        listener.onOverlaysChanged();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        listener.onOverlaysChanged();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        listener.onOverlaysChanged();
        return circle;
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        hideInfoWindow();
        listener.onOverlaysChanged();
    }

    void remove(Object overlay) {
        if (markers.remove(overlay) || polylines.remove(overlay) || circles.remove(overlay)) {
            if (overlay == infoWindowMarker) {
                hideInfoWindow();
            }
            listener.onOverlaysChanged();
        }
    }

    void showInfoWindow(Marker marker) {
        if (markers.contains(marker)) {
            infoWindowMarker = marker;
            listener.onInfoWindowChanged(marker);
        }
    }

    public void hideInfoWindow() {
        if (infoWindowMarker != null) {
            infoWindowMarker = null;
            listener.onInfoWindowChanged(null);
        }
    }

    /** The icon's rectangle on screen. */
    public RectF markerBounds(Marker marker, Projection projection, float density) {
        float w = marker.icon != null ? marker.icon.bitmap.getWidth() : DEFAULT_MARKER_WIDTH_DP * density;
        float h = marker.icon != null ? marker.icon.bitmap.getHeight() : DEFAULT_MARKER_HEIGHT_DP * density;
        Point p = projection.toScreenLocation(marker.position);
        float left = p.x - marker.anchorU * w;
        float top = p.y - marker.anchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    /** The topmost marker whose icon, grown by slop pixels on each side, holds the point. */
    public Marker markerAt(float x, float y, Projection projection, float density, float slop) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF r = markerBounds(markers.get(i), projection, density);
            r.inset(-slop, -slop);
            if (r.contains(x, y)) {
                return markers.get(i);
            }
        }
        return null;
    }

    public void draw(Canvas canvas, Projection projection, float density) {
        List<Object> shapes = new ArrayList<>();
        shapes.addAll(polylines);
        for (Circle circle : circles) {
            int i = shapes.size();
            while (i > 0 && zIndex(shapes.get(i - 1)) > circle.zIndex) {
                i--;
            }
            shapes.add(i, circle);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Object shape : shapes) {
            if (shape instanceof Polyline) {
                Polyline line = (Polyline) shape;
                Path path = new Path();
                for (int i = 0; i < line.vertices.size(); i++) {
                    Point p = projection.toScreenLocation(line.vertices.get(i));
                    if (i == 0) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                paint.setColor(line.color);
                paint.setStrokeWidth(line.width);
                canvas.drawPath(path, paint);
            } else {
                Circle circle = (Circle) shape;
                Point c = projection.toScreenLocation(circle.center);
                // The circle is drawn flat on screen, with its radius reaching the point that lies
                // radius meters due north (1000 m gives about 0.009 degrees of latitude). The Maps
                // SDK instead draws a circle on the Earth's surface, whose outline on screen is
                // not a true circle for large radii.
                double north = Math.min(90.0, circle.center.latitude + Math.toDegrees(circle.radius / 6371009.0));
                Point n = projection.toScreenLocation(new LatLng(north, circle.center.longitude));
                paint.setColor(circle.strokeColor);
                paint.setStrokeWidth(circle.strokeWidth);
                canvas.drawCircle(c.x, c.y, Math.abs(c.y - n.y), paint);
            }
        }
        // Markers draw in the order they were added and have no z-index, whereas the Maps SDK
        // orders markers by the z-index in MarkerOptions.
        for (Marker marker : markers) {
            RectF r = markerBounds(marker, projection, density);
            if (marker.icon != null) {
                canvas.drawBitmap(marker.icon.bitmap, r.left, r.top, null);
            } else {
                // Default pin: a round head over a point at the anchor.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(DEFAULT_MARKER_COLOR);
                float radius = r.width() / 2;
                canvas.drawCircle(r.centerX(), r.top + radius, radius, paint);
                Path tip = new Path();
                tip.moveTo(r.left + radius * 0.3f, r.top + radius * 1.6f);
                tip.lineTo(r.right - radius * 0.3f, r.top + radius * 1.6f);
                tip.lineTo(r.centerX(), r.bottom);
                tip.close();
                canvas.drawPath(tip, paint);
                paint.setColor(0xffffffff);
                canvas.drawCircle(r.centerX(), r.top + radius, radius / 3, paint);
            }
        }
    }

    /**
     * Polylines always count as z-index 0 because this stub's polylines carry none, unlike the
     * Maps SDK, where PolylineOptions sets a z-index.
     */
    private static float zIndex(Object shape) {
        return shape instanceof Circle ? ((Circle) shape).zIndex : 0f;
    }
}
