package it.csp.temporalert;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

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

    /** Starts the replacement server and marks the terms as accepted, as after a first start; gives the device its id. */
    public static Context returningUser() {
        ReplacementServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        new SharedPreferencesHelper(context).setFirstStart(false);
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

    /** Runs the main looper until the app's background requests (real threads) have had time to answer. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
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
