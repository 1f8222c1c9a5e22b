// Stand-in for Google Play services' PolygonOptions: outline, holes and colours of a polygon; Parcelable.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The parcel here has a layout of its own, unlike the library's. It holds a point count with
 * latitude-longitude pairs, then the hole count with each hole in the same form, then fill colour,
 * stroke colour, stroke width and z-index. Options the library has, such as geodesic, visible and
 * clickable, are absent here, so they are neither stored nor parcelled.
 */
public final class PolygonOptions implements Parcelable {
    final List<LatLng> points = new ArrayList<>();
    final List<List<LatLng>> holes = new ArrayList<>();
    int fillColor = Color.TRANSPARENT;
    int strokeColor = Color.BLACK;
    float strokeWidth = 10;
    float zIndex;

    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writePoints(dest, points);
        dest.writeInt(holes.size());
        for (List<LatLng> hole : holes) {
            writePoints(dest, hole);
        }
        dest.writeInt(fillColor);
        dest.writeInt(strokeColor);
        dest.writeFloat(strokeWidth);
        dest.writeFloat(zIndex);
    }

    private static void writePoints(Parcel dest, List<LatLng> points) {
        dest.writeInt(points.size());
        for (LatLng point : points) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
    }

    private static List<LatLng> readPoints(Parcel in) {
        List<LatLng> points = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            points.add(new LatLng(in.readDouble(), in.readDouble()));
        }
        return points;
    }

    public static final Parcelable.Creator<PolygonOptions> CREATOR = new Parcelable.Creator<PolygonOptions>() {
        public PolygonOptions createFromParcel(Parcel in) {
            PolygonOptions options = new PolygonOptions().addAll(readPoints(in));
            for (int i = in.readInt(); i > 0; i--) {
                options.addHole(readPoints(in));
            }
            options.fillColor = in.readInt();
            options.strokeColor = in.readInt();
            options.strokeWidth = in.readFloat();
            options.zIndex = in.readFloat();
            return options;
        }

        public PolygonOptions[] newArray(int size) {
            return new PolygonOptions[size];
        }
    };
}
