/*
 * Stands in for the app's radar data server (radar-data.example): the storm cells of
 * /server-data/cells.txt (cells_debug.txt in demo mode) placed on the current 5-minute radar step,
 * as the cells count, the merged cells/polygons JSON and the radar overlay image.
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class RadarData {

    // The radar's frame (Constants.RADAR_OVERLAY_*)
    private static final double NORTH = 46.62782, WEST = 6.05295, SOUTH = 42.99076, EAST = 11.27312;
    private static final int[] HISTORY = {0, 15, 30, 45, 60};
    private static final int[] FORECAST = {30, 60};
    private static final List<String> LEVELS = Arrays.asList("low", "medium", "high");

    private final List<String[]> rows; // cell, minutes from now, lat, lon, intensity, radius km
    private final long step;           // the radar's current 5-minute step, UTC millis

    RadarData(boolean debug) throws IOException {
        rows = ReplacementServer.lines(debug ? "cells_debug.txt" : "cells.txt", "\\s+");
        step = System.currentTimeMillis() / 300000L * 300000L;
    }

    String lastime() {
        return stamp(step, "yyyyMMddHHmm");
    }

    /** Cells observed now whose polygon reaches within radiusKm of the point. */
    int countNear(double lat, double lon, double radiusKm) {
        int n = 0;
        for (String[] r : at(0)) {
            if (km(lat, lon, number(r[2]), number(r[3])) <= radiusKm + number(r[5])) {
                n++;
            }
        }
        return n;
    }

    String merged() {
        StringBuilder history = new StringBuilder(), forecast = new StringBuilder(), polygons = new StringBuilder();
        for (int t : HISTORY) {
            history.append(t == 0 ? "" : ",").append("\"cells").append(t).append("\":[");
            for (String[] r : at(-t)) {
                history.append(history.charAt(history.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":\"").append(id(r)).append("\",\"intensity\":\"").append(r[4]).append("\"}");
                polygon(polygons, r);
            }
            history.append(']');
        }
        for (int t : FORECAST) {
            forecast.append(t == FORECAST[0] ? "" : ",").append("\"cells").append(t).append("\":[");
            for (String[] r : at(t)) {
                forecast.append(forecast.charAt(forecast.length() - 1) == '[' ? "" : ",")
                        .append('"').append(id(r)).append('"');
                polygon(polygons, r);
            }
            forecast.append(']');
        }
        return "{\"history\":{" + history + "},\"forecast\":{" + forecast + "},\"polygons\":{" + polygons
                + "},\"lastime\":\"" + lastime() + "\"}";
    }

    /** The radar's frame with the cells observed now painted by intensity ("ist") or in blues. */
    byte[] png(String type) throws IOException {
        int[] colours = type.equals("ist")
                ? new int[] {0xB400C800, 0xB4FFA500, 0xB4E60000}
                : new int[] {0xB496C8FF, 0xB43C78FF, 0xB40028C8};
        int size = 300;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (String[] r : at(0)) {
            Polygon shape = new Polygon();
            for (double[] p : octagon(r)) {
                shape.addPoint((int) Math.round((p[0] - WEST) / (EAST - WEST) * size),
                        (int) Math.round((NORTH - p[1]) / (NORTH - SOUTH) * size));
            }
            g.setColor(new Color(colours[Math.max(0, LEVELS.indexOf(r[4]))], true));
            g.fillPolygon(shape);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private List<String[]> at(int minutes) {
        List<String[]> cells = new ArrayList<>();
        for (String[] r : rows) {
            if (Integer.parseInt(r[1]) == minutes) {
                cells.add(r);
            }
        }
        return cells;
    }

    /** Observed: the instant's HHmm and the cell number; forecast: the cell's id now, "f", the minutes. */
    private String id(String[] r) {
        int minutes = Integer.parseInt(r[1]);
        String now = stamp(step, "HHmm") + String.format(Locale.ROOT, "%02d", Integer.parseInt(r[0]));
        return minutes > 0 ? now + "f" + minutes : stamp(step + minutes * 60000L, "HHmm") + now.substring(4);
    }

    // "<id>":{"type":"Polygon","coordinates":[[[lon,lat],...]]}, the octagon closed on its first point
    private void polygon(StringBuilder polygons, String[] r) {
        polygons.append(polygons.length() == 0 ? "" : ",").append('"').append(id(r))
                .append("\":{\"type\":\"Polygon\",\"coordinates\":[[");
        double[][] points = octagon(r);
        for (int i = 0; i <= points.length; i++) {
            double[] p = points[i % points.length];
            polygons.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "[%.5f,%.5f]", p[0], p[1]));
        }
        polygons.append("]]}");
    }

    /** Octagon of the cell's radius around its centre, as {lon, lat} points. */
    private static double[][] octagon(String[] r) {
        double lat = number(r[2]), lon = number(r[3]), radius = number(r[5]);
        double[][] points = new double[8][];
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 4 * i;
            points[i] = new double[] {lon + radius * Math.cos(a) / (111.32 * Math.cos(Math.toRadians(lat))),
                    lat + radius * Math.sin(a) / 110.57};
        }
        return points;
    }

    private static String stamp(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static double number(String s) {
        return Double.parseDouble(s);
    }
}
