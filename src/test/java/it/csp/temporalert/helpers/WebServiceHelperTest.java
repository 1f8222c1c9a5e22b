/*
 * Runs WebServiceHelper against local HTTP servers and checks the Result it builds for the merged
 * radar data, for the cell count and for two failures. Each fetch calls
 * ReplacementServer.ensureStarted and makes a new helper whose delegate increments delivered. It
 * runs one request, waits up to 20 seconds for the background value into returned, then idles the
 * main looper so that posted callbacks run before getResult is read.
 */
package it.csp.temporalert.helpers;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import it.csp.temporalert.Constants;
import it.csp.temporalert.Result;
import stubs.server.ReplacementServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServiceHelperTest {

    /**
     * JUnit 4 makes a new instance for each test, so in every test delivered starts at zero and
     * returned at null.
     */
    private int delivered;
    private Result returned;

    private Result fetch(int action, String url) throws Exception {
        ReplacementServer.ensureStarted();
        WebServiceHelper helper = new WebServiceHelper(RuntimeEnvironment.getApplication(), () -> delivered++);
        helper.setAction(action);
        returned = helper.execute(url).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The Result comes from the helper, not the future: on a failed parse the future gives
        // null while getResult still holds a non-OK code.
        return helper.getResult();
    }

    @Test
    public void parsesTheMergedDataAndTheCellsCount() throws Exception {
        Result merged = fetch(Constants.GET_ALL_DATA_MERGED, "http://radar-data.example/common/DATA/raster/app_temporalert/json.txt");
        assertEquals(Constants.HTTP_OK_CODE, merged.getHttpCode());
        assertEquals(Constants.GET_ALL_DATA_MERGED, merged.getAction());
        assertTrue(merged.allDaMergedExists() && merged.historytExist() && merged.forecastExist());
        assertTrue(merged.getJsonHistory().has("cells0") && merged.getJsonForecast().has("cells60"));
        assertTrue(merged.getJsonAllDataMerged().has("polygons"));
        assertNotNull(merged.getLastTimeObserved());

        Result count = fetch(Constants.GET_CELLS_COUNT, "http://radar-data.example/cgi-bin/app/storm/cells_list_new?lat=45.05&lon=7.72&radius=10");
        assertEquals(Constants.GET_CELLS_COUNT, count.getAction());
        assertEquals(1, count.getCellsCount());
        assertNotNull(count.getLastTimeObserved());
        assertEquals(2, delivered);
    }

    @Test
    public void aFailedAnswerStillCallsTheDelegateWithAnEmptyResult() throws Exception {
        // Without lat, lon and radius the Result's code is not OK, yet the delegate is still
        // called once.
        assertNotEquals(Constants.HTTP_OK_CODE, fetch(Constants.GET_CELLS_COUNT, "http://radar-data.example/cgi-bin/app/storm/cells_list_new").getHttpCode());
        assertEquals(1, delivered);

        // a merged answer without "lastime", which the replacement server never gives
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 on loopback lets the system pick a free port, which is read back below to build
        // the URL.
        server.createContext("/", ex -> {
            byte[] body = "{\"history\":{\"cells0\":[]},\"forecast\":{}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Result failed = fetch(Constants.GET_ALL_DATA_MERGED, "http://127.0.0.1:" + server.getAddress().getPort() + "/json.txt");
            assertNull(returned);
            assertNotEquals(Constants.HTTP_OK_CODE, failed.getHttpCode());
            // The body has a history object, yet with lastime missing the whole Result is expected
            // empty, and the delegate still runs.
            assertFalse(failed.historytExist());
            assertEquals(2, delivered);
        } finally {
            server.stop(0);
        }
    }
}
