// Stand-in for Google Play services' CameraUpdate: a camera move worked out against the map's camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** A width below 0 means the map's own size, which must not be 0 (as with Google's newLatLngBounds). */
    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
        if (bounds == null) {
            return new CameraPosition.Builder().target(target).zoom(zoom != null ? zoom : current.zoom).build();
        }
        int w = width < 0 ? mapWidth : width;
        int h = height < 0 ? mapHeight : height;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        double x1 = Projection.x(bounds.southwest.longitude);
        double x2 = Projection.x(bounds.northeast.longitude);
        if (x2 < x1) {
            x2 += 1;
        }
        double y1 = Projection.y(bounds.northeast.latitude);
        double y2 = Projection.y(bounds.southwest.latitude);
        // Padding that leaves no room is treated as 1px here, where Google's map throws
        // IllegalStateException because the view is too small after padding.
        double scale = Math.min(Math.max(1, w - 2 * padding) / Math.max(x2 - x1, 1e-9),
                Math.max(1, h - 2 * padding) / Math.max(y2 - y1, 1e-9));
        float fitZoom = (float) Math.max(2, Math.min(21, Math.log(scale / 256) / Math.log(2)));
        return new CameraPosition.Builder().target(Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2)).zoom(fitZoom).build();
    }
}
