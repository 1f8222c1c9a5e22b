// Stand-in for Google Play services' GroundOverlay: an image kept on a GoogleMap until removed or cleared.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class GroundOverlay {
    private final List<Object> owner;
    private final Bitmap image;
    private final LatLngBounds bounds;
    private final float transparency;
    /**
     * Always true here; the real GroundOverlay follows its options and setVisible.
     */
    private final boolean visible = true;

    public GroundOverlay(GroundOverlayOptions options, List<Object> owner) {
        this.owner = owner;
        image = options.image != null ? options.image.bitmap : null;
        bounds = options.bounds;
        transparency = options.transparency;
    }

    public Bitmap getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getTransparency() {
        return transparency;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
