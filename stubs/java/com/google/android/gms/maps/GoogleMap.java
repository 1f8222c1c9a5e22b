// Stand-in for Google Play services' GoogleMap: keeps what is added to it and its camera; its plain view takes taps and drags.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private final View view;
    private CameraPosition camera;
    private int mapType = 1;
    private boolean myLocationEnabled;
    private boolean laidOut;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(Context context, CameraPosition initialCamera) {
        camera = initialCamera != null ? initialCamera
                : new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
        view = new MapSurface(context);
    }

    View detachedView() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag: no location dot or button appears and no permission is checked,
        // where Google's map throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, view.getWidth(), view.getHeight()));
    }

    /** Lands at once; the camera-change listener hears of it afterwards, as after Google's animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void setCamera(final CameraPosition position) {
        camera = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public void clear() {
        shapes.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, shapes));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(options, shapes));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(options, shapes));
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return add(new GroundOverlay(options, shapes));
    }

    private <T> T add(T shape) {
        shapes.add(shape);
        return shape;
    }

    // What is on the map now (added and neither removed nor cleared), oldest first.
    public List<Marker> getMarkers() {
        return ofType(Marker.class);
    }

    public List<Polygon> getPolygons() {
        return ofType(Polygon.class);
    }

    public List<Circle> getCircles() {
        return ofType(Circle.class);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return ofType(GroundOverlay.class);
    }

    private <T> List<T> ofType(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object shape : shapes) {
            if (type.isInstance(shape)) {
                found.add(type.cast(shape));
            }
        }
        return found;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** Called once, after the map's view has been laid out (at once if it already was). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (laidOut) {
            postMapLoaded();
        }
    }

    private void postMapLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = mapLoadedCallback;
                mapLoadedCallback = null;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    /** The topmost visible marker within 24dp of the view point x,y, or null. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        float radius = 24 * view.getResources().getDisplayMetrics().density;
        List<Marker> markers = getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && Math.hypot(p.x - x, p.y - y) <= radius) {
                return marker;
            }
        }
        return null;
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            // When the click is not consumed, only the info window opens here; Google's map also
            // centres the camera on the marker.
            if ((markerClickListener == null || !markerClickListener.onMarkerClick(marker)) && marker.getTitle() != null) {
                marker.showInfoWindow();
            }
            return;
        }
        for (Marker m : getMarkers()) {
            m.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /**
     * The map's plain view. A tap (down and up within the touch slop) taps a marker or the map; a move
     * after a long-press time on a draggable marker drags it; any other move pans the camera.
     */
    private class MapSurface extends View {
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private Marker dragged;
        private boolean dragging, panning;

        MapSurface(Context context) {
            super(context);
            // Nothing else is drawn: no tiles, markers or shapes appear, unlike Google's map view.
            setBackgroundColor(0xFFE5E3DF);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!laidOut && getWidth() > 0 && getHeight() > 0) {
                laidOut = true;
                // Loaded here means only laid out with a nonzero size, while Google waits until
                // the map has finished rendering.
                postMapLoaded();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = panning = false;
                    dragged = markerAt(x, y);
                    if (dragged != null && !dragged.isDraggable()) {
                        dragged = null;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && !panning) {
                        // A drag starts only with a move after the long-press time, whereas
                        // Google's map starts it on the long press itself.
                        if (dragged != null && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                            dragging = true;
                            if (markerDragListener != null) {
                                markerDragListener.onMarkerDragStart(dragged);
                            }
                        } else if (Math.hypot(x - downX, y - downY) > touchSlop) {
                            // Only one-finger panning is handled; pinch, rotate and tilt gestures
                            // do nothing here even when enabled, unlike Google's map.
                            panning = uiSettings.isScrollGesturesEnabled();
                        }
                    }
                    if (dragging) {
                        dragged.setPosition(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDrag(dragged);
                        }
                    } else if (panning) {
                        Point center = new Point(Math.round(getWidth() / 2f + lastX - x), Math.round(getHeight() / 2f + lastY - y));
                        camera = new CameraPosition.Builder().target(getProjection().fromScreenLocation(center)).zoom(camera.zoom).build();
                    }
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDragEnd(dragged);
                        }
                    } else if (panning) {
                        setCamera(camera);
                    } else if (Math.hypot(x - downX, y - downY) <= touchSlop) {
                        tap(x, y);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
