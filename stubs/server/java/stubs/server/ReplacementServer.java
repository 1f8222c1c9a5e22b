/*
 * Stands in for the app's servers: the radar data server (radar-data.example), the alert backend
 * (backend.example) and the Google geocoding API (maps.google.com), on 127.0.0.1:80 and :443.
 * Every answer is computed per request from the files under /server-data/ on the class path.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {

    // State is kept in system properties (strings), so every Robolectric sandbox, each with its
    // own class loader and statics, sees the same running server and the same registrations.
    private static final String STARTED = "stubs.server.started";
    private static final String REGISTRATION = "stubs.server.registration.";
    private static final String LAST_REQUEST = "stubs.server.lastRequest";
    /** While this property is "true", the radar data server answers 503, as when it is down. */
    public static final String RADAR_DOWN = "stubs.server.radarDown";

    /** Starts the HTTP (80) and HTTPS (443) servers on 127.0.0.1, once per JVM. */
    public static synchronized void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            try {
                InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
                HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
                http.createContext("/cgi-bin/app/storm/cells_list_new", ReplacementServer::cellsCount);
                http.createContext("/common/DATA/raster/app_temporalert/", ReplacementServer::radarFile);
                http.createContext("/StormGCM/", ReplacementServer::backend);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/maps/api/geocode/json", Geocoding::handle);
                http.start();
                https.start();
                System.setProperty(STARTED, "127.0.0.1:80,443");
            } catch (Exception e) {
                throw new IllegalStateException("Server sostitutivo non avviato", e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("[ReplacementServer] in ascolto su 127.0.0.1:80 e 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Current registrations: deviceId -> {registrationId, areas (the JSON array the app sent)}. */
    public static Map<String, String[]> registrations() {
        Map<String, String[]> registrations = new TreeMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(REGISTRATION)) {
                registrations.put(key.substring(REGISTRATION.length()), System.getProperty(key).split("\n", 2));
            }
        }
        return registrations;
    }

    /** Parameters of the last alert backend request, plus "action" (its last path segment); empty if none. */
    public static Map<String, String> lastBackendRequest() {
        String last = System.getProperty(LAST_REQUEST);
        if (last == null) {
            return new HashMap<>();
        }
        int q = last.indexOf('?');
        Map<String, String> p = params(last.substring(q + 1));
        p.put("action", last.substring(0, q));
        return p;
    }

    // GET cells_list_new?[progetto=debug&]lat=..&lon=..&radius=..
    private static void cellsCount(HttpExchange ex) throws IOException {
        if (Boolean.getBoolean(RADAR_DOWN)) {
            send(ex, 503, "text/plain", "Servizio non disponibile");
            return;
        }
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        RadarData radar = new RadarData("debug".equals(p.get("progetto")));
        int n;
        try {
            n = radar.countNear(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")),
                    Double.parseDouble(p.get("radius")));
        } catch (NullPointerException | NumberFormatException e) {
            send(ex, 400, "text/plain", "lat, lon e radius richiesti");
            return;
        }
        send(ex, 200, "application/json", "{\"lastime\":\"" + radar.lastime() + "\",\"n_eventi\":" + n + "}");
    }

    // GET json.txt, json_debug.txt, googlemap_<type>.png
    private static void radarFile(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/common/DATA/raster/app_temporalert/".length());
        if (file.equals("json.txt") || file.equals("json_debug.txt")) {
            send(ex, 200, "text/plain", new RadarData(file.equals("json_debug.txt")).merged());
        } else if (file.equals("googlemap_ist.png") || file.equals("googlemap_pioggia_neve.png")) {
            send(ex, 200, "image/png", new RadarData(false).png(file.substring(10, file.length() - 4)));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    // POST registerClient?registrationId=..&deviceId=..&areas=<JSON>, unregisterClient?registrationId=..&deviceId=..
    private static void backend(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/StormGCM/".length());
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = params(query);
        String device = p.get("deviceId");
        String id = p.get("registrationId");
        boolean register = action.equals("registerClient");
        if (!register && !action.equals("unregisterClient")) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        System.setProperty(LAST_REQUEST, action + "?" + (query == null ? "" : query));
        System.out.println("[ReplacementServer] " + action + " deviceId=" + device + " registrationId=" + id
                + (register ? " areas=" + p.get("areas") : ""));
        if (device == null || id == null || (register && p.get("areas") == null)) {
            send(ex, 400, "text/plain", "Parametri mancanti");
            return;
        }
        if (register) {
            System.setProperty(REGISTRATION + device, id + "\n" + p.get("areas"));
        } else {
            System.clearProperty(REGISTRATION + device);
        }
        send(ex, 200, "text/plain", "OK");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/server-data/maps.google.com.p12")) {
            keyStore.load(in, password);
        }
        // SunJSSE's own SSLContext fails once Robolectric has installed Conscrypt: use a private one
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    try {
                        p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return p;
    }

    /** The data lines of a /server-data/ file, split at the separator; blank and '#' lines skipped. */
    static List<String[]> lines(String file, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ReplacementServer.class.getResourceAsStream("/server-data/" + file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    rows.add(line.trim().split(separator));
                }
            }
        }
        return rows;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
