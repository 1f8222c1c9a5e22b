// Stand-in for Google Play services' Projection: web-mercator screen <-> LatLng for the camera (256 * 2^zoom px world).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        // Tilt and bearing play no part here, since this CameraPosition has neither; Google's
        // projection accounts for both.
        return latLng(x(camera.target.longitude) + (point.x - width / 2.0) / size,
                y(camera.target.latitude) + (point.y - height / 2.0) / size);
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom);
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * size), (int) Math.round(height / 2.0 + dy * size));
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude to 0..1 of the world's width. */
    static double x(double longitude) {
        return longitude / 360 + 0.5;
    }

    /** Latitude to 0..1 of the world's height (north at 0). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2), (x - 0.5) * 360);
    }
}
