// Stand-in for the Maps SDK's MapView, a renderer that needs Google Play services: draws the overlays flat on a plain background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** The host forwards its lifecycle; the map exists from onCreate until onDestroy. */
public class MapView extends FrameLayout {
    private static final String STATE_TARGET = "com.google.android.gms.maps.MapView.target";
    private static final String STATE_ZOOM = "com.google.android.gms.maps.MapView.zoom";
    private static final String STATE_TYPE = "com.google.android.gms.maps.MapView.type";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final GestureDetector gestures;
    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        BitmapDescriptorFactory.initialize(context);
        // Only drag, tap and long press are handled; the library's pinch and double-tap zoom,
        // rotate and tilt gestures are missing whatever UiSettings says.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (map != null) {
                    map.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map != null) {
                    map.onLongPress(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (map != null && map.getUiSettings().isScrollGesturesEnabled()) {
                    map.panBy(distanceX, distanceY);
                }
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TARGET)) {
            LatLng target = savedInstanceState.getParcelable(STATE_TARGET);
            float zoom = savedInstanceState.getFloat(STATE_ZOOM);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
            map.setMapType(savedInstanceState.getInt(STATE_TYPE, GoogleMap.MAP_TYPE_NORMAL));
        }
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    /** The callback runs on the main thread once the map exists (after onCreate). */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    /**
     * This and the next four lifecycle calls do nothing, and the map draws and takes touches
     * either way; the library's MapView needs them forwarded to run its renderer.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map = null;
        pending.clear();
    }

    /**
     * Only target, zoom and map type are saved, so tilt and bearing are not brought back, whereas
     * the library restores the whole camera.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putParcelable(STATE_TARGET, camera.target);
            outState.putFloat(STATE_ZOOM, camera.zoom);
            outState.putInt(STATE_TYPE, map.getMapType());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        canvas.drawColor(background(map.getMapType()));
        Projection projection = map.getProjection();
        map.overlays().draw(canvas, projection, map.density());
        View window = map.infoWindow();
        RectF bounds = map.infoWindowBounds(projection);
        if (window != null && bounds != null) {
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            window.draw(canvas);
            canvas.restore();
        }
    }

    /** One plain colour per map type in place of map tiles. */
    private static int background(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return 0xfff2efe9;
            case GoogleMap.MAP_TYPE_SATELLITE:
                return 0xff33472f;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return 0xffd8e4c6;
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xff4a5a3c;
            default:
                return 0xffe0e0e0;
        }
    }
}
