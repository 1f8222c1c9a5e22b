/*
 * Robolectric tests of how the main screen refreshes data. A manual update within a minute of the
 * last download is refused with a toast, while an older one clears the map and redraws it. A
 * server error shows the unavailable message and keeps an auto-refresh retry pending until the
 * activity is destroyed. Losing the network shows an offline icon that explains itself and goes
 * when the connection returns. Private MainActivity fields are reached through reflection with
 * field().
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.server.ReplacementServer;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Test
    public void downloadsAgainOnlyWhenOlderThanAMinute() throws Exception {
        MainActivity main = mainWatchingHome();
        GoogleMap map = mainMap(main);
        shadowOf(main).clickMenuItem(R.id.action_update);
        // Right after the first load the data are under a minute old, so the update is refused and
        // the polygons stay.
        assertEquals(main.getString(R.string.update_data_from_server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(map.getPolygons().isEmpty());
        // a minute goes by
        Field lastUpdate = field("lastUpdate");
        // Moving lastUpdate back 61 seconds puts the last download just over a minute ago, so the
        // next update runs.
        lastUpdate.setLong(main, lastUpdate.getLong(main) - 61000L);
        shadowOf(main).clickMenuItem(R.id.action_update);
        // The polygons are cleared as soon as the update starts and only come back after settle()
        // runs the download.
        assertTrue(map.getPolygons().isEmpty());
        settle();
        assertFalse(map.getPolygons().isEmpty());
        // the data just downloaded are fresh again
        shadowOf(main).clickMenuItem(R.id.action_update);
        assertFalse(map.getPolygons().isEmpty());
    }

    @Test
    public void aServerErrorIsShownAndRetriedUntilTheActivityCloses() throws Exception {
        ActivityController<MainActivity> controller;
        // The property makes ReplacementServer fail radar requests, so it must be set before the
        // activity is built; the finally block clears it so other tests see a working server.
        System.setProperty(ReplacementServer.RADAR_DOWN, "true");
        try {
            returningUser();
            saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 0);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            settle();
        } finally {
            System.clearProperty(ReplacementServer.RADAR_DOWN);
        }
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.bottom_msg_error_service_unavailable),
                ((TextView) main.findViewById(R.id.no_events_message)).getText().toString());
        Handler handler = (Handler) field("autoRefreshHandler").get(main);
        Runnable refresh = (Runnable) field("autoRefreshRunnable").get(main);
        // After the error a retry runnable is still posted, and destroying the activity must
        // remove it.
        assertTrue(handler.hasCallbacks(refresh));
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(refresh));
    }

    /**
     * Returns an accessible declared field of MainActivity; it throws NoSuchFieldException if the
     * name is not declared there.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void offlineIconExplainsItselfAndGoesWhenBackOnline() {
        MainActivity main = mainWatchingHome();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // Keeps the current network info so the connection can be restored at the end.
        NetworkInfo online = manager.getActiveNetworkInfo();
        View icon = main.findViewById(R.id.no_network_btn);
        // A null active network plus the connectivity broadcast is how going offline is simulated;
        // the broadcast is needed for the activity to notice.
        connectivity.setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore di connessione", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        connectivity.setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // Back online the icon must be GONE, not just INVISIBLE.
        assertEquals(View.GONE, icon.getVisibility());
    }
}
