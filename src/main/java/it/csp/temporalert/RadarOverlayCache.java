/*
 * Keeps one shared, bounded history of radar bitmaps, ordered oldest to newest, each stamped when
 * it was added.
 */
package it.csp.temporalert;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class RadarOverlayCache {

    private static RadarOverlayCache instance=null;
    
    protected RadarOverlayCache(){};
 

    public static RadarOverlayCache instance() {
       if(instance == null) {
          instance = new RadarOverlayCache();
       }
       return instance;
    }

    
    /**
     * 150000 ms, which is two and a half minutes.
     */
    private int min_age = (60 * 1000 * 25) / 10;

    /**
     * When a 25th overlay is added, the oldest at index 0 is dropped, so at most 24 are kept.
     */
    private int  max_items = 24;

    private int  max_age = 60 * 60 * 1000 ;


    private ArrayList<RadarOverlay> overlays = new ArrayList<RadarOverlay> ();
    
    /**
     * Both getters read the newest entry and throw on an empty cache, so check isLastExpired or
     * add first.
     */
    public Bitmap getLastImage() {
        return overlays.get(overlays.size() - 1).getOverlay();
    }

    public long getLastTimestamp() {
        return overlays.get(overlays.size() - 1).getTimestamp().getTime();
    }

    /**
     * An empty cache counts as expired; otherwise the newest overlay expires once it is at least
     * min_age old.
     */
    public boolean isLastExpired() {
        boolean expired = true;
        if (!overlays.isEmpty()) {
            Date lastTimestamp = overlays.get(overlays.size() - 1).getTimestamp();
            Date now = new Date(); 
            expired = (now.getTime() - lastTimestamp.getTime()) >= min_age;
        }
        return expired;
    }
    
    
    public void add (Bitmap _img){
        
        RadarOverlay ovl = new RadarOverlay();
        ovl.setOverlay(_img);
        ovl.setTimestamp(new Date());
        overlays.add(ovl);
        if (overlays.size() > max_items)
            overlays.remove(0);
        
    }


    public void clear (){
        overlays.clear();
    }

}
