// Stand-in for Google Play services' Circle: a circle kept on a GoogleMap until removed or cleared.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Keeps only centre, radius and fill colour. isVisible is fixed at true here, while the library's
 * Circle can be hidden with setVisible.
 */
public final class Circle {
    private final List<Object> owner;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final boolean visible = true;

    public Circle(CircleOptions options, List<Object> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
