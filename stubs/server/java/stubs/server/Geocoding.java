/*
 * Stands in for the Google geocoding API (https://maps.google.com/maps/api/geocode/json) the app's
 * wizard calls: a place of /server-data/places.txt by name, or the nearest one to "lat,lng".
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class Geocoding {

    // GET ?&language=it&address=<name or lat,lng>
    static void handle(HttpExchange ex) throws IOException {
        String address = ReplacementServer.params(ex.getRequestURI().getRawQuery()).get("address");
        // A missing address gives ZERO_RESULTS here; the real API answers INVALID_REQUEST.
        String[] place = address == null ? null : find(address.trim());
        ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", place == null
                ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                : "{\"results\":[" + result(place) + "],\"status\":\"OK\"}");
    }

    // place: name, CAP, town, province code, region, lat, lng
    private static String[] find(String address) throws IOException {
        String[] found = null;
        // Coordinates take the nearest listed place, and a name needs an exact case-insensitive
        // match with the last line winning, where the real API parses free text and can return
        // several results.
        if (address.matches("-?[0-9.]+\\s*,\\s*-?[0-9.]+")) {
            String[] latLng = address.split(",");
            double lat = Double.parseDouble(latLng[0].trim()), lng = Double.parseDouble(latLng[1].trim());
            double best = Double.MAX_VALUE;
            for (String[] p : ReplacementServer.lines("places.txt", ";")) {
                double km = RadarData.km(lat, lng, Double.parseDouble(p[5]), Double.parseDouble(p[6]));
                if (km < best) {
                    best = km;
                    found = p;
                }
            }
        } else {
            for (String[] p : ReplacementServer.lines("places.txt", ";")) {
                if (p[0].equalsIgnoreCase(address)) {
                    found = p;
                }
            }
        }
        return found;
    }

    private static String result(String[] p) {
        return "{\"address_components\":["
                + component(p[1], p[1], "\"postal_code\"") + ","
                + component(p[2], p[2], "\"locality\",\"political\"") + ","
                + component(p[2], p[2], "\"administrative_area_level_3\",\"political\"") + ","
                + component(p[3], p[3], "\"administrative_area_level_2\",\"political\"") + ","
                + component(p[4], p[4], "\"administrative_area_level_1\",\"political\"") + ","
                + component("Italia", "IT", "\"country\",\"political\"")
                + "],\"formatted_address\":\"" + p[1] + " " + p[2] + " " + p[3] + ", Italia\","
                + "\"geometry\":{\"location\":{\"lat\":" + p[5] + ",\"lng\":" + p[6] + "}},"
                + "\"types\":[\"locality\",\"political\"]}";
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\":\"" + longName + "\",\"short_name\":\"" + shortName + "\",\"types\":[" + types + "]}";
    }
}
