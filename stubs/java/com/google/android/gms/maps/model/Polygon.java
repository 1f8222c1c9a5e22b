// Stand-in for Google Play services' Polygon: a polygon kept on a GoogleMap until removed or cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Object> owner;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    /**
     * Colours are fixed here; the real Polygon has setFillColor and setStrokeColor.
     */
    private final int fillColor;
    private final int strokeColor;
    private float strokeWidth;

    public Polygon(PolygonOptions options, List<Object> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        holes = new ArrayList<>(options.holes);
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void remove() {
        owner.remove(this);
    }
}
