/*
 * Pairs a radar bitmap with a timestamp; RadarOverlayCache sets that timestamp to the moment the
 * bitmap is added.
 */
package it.csp.temporalert;

import android.graphics.Bitmap;

import java.util.Date;

public class RadarOverlay {

    private Bitmap overlay;

    private Date timestamp;

    public Bitmap getOverlay() {
        return overlay;
    }

    public void setOverlay(Bitmap overlay) {
        this.overlay = overlay;
    }

    public Date getTimestamp() {
        return timestamp; 
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

}
