package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;
import stubs.server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the replacement server, a past first start, saved areas, and waiting for the app. */
public final class AppTestSupport {

    /** The device's Settings.Secure.ANDROID_ID (Robolectric has none by default). */
    public static final String DEVICE_ID = "9774d56d682e549c";

    private AppTestSupport() {
    }

    /**
     * Starts the replacement server and marks the terms as accepted and the quick settings as seen, as after a first
     * start; gives the device its id.
     */
    public static Context returningUser() {
        ReplacementServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        new SharedPreferencesHelper(context).setFirstStart(false);
        new SharedPreferencesHelper(context).setRapidSettings(false);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return context;
    }

    public static Area saveArea(String name, String address, double latitude, double longitude, int radius, int notification) {
        AreasDataSource areas = new AreasDataSource(RuntimeEnvironment.getApplication());
        areas.open();
        Area area = areas.createNewAreasRecord(name, address, longitude, latitude, radius, notification);
        areas.close();
        return area;
    }

    /** MainActivity of a returning user who watches "Casa" (Turin, 10 km, notifications off), settled. */
    public static MainActivity mainWatchingHome() {
        returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** The map of MainActivity's map fragment. */
    public static GoogleMap mainMap(MainActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The text of a dialog's message. */
    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper until the app's background requests (real threads) have had time to answer: 1.5 s, longer
     * (up to 10 s) while an AsyncTask is still running on a slow machine.
     */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 100 && (i < 15 || tasks.getActiveCount() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
