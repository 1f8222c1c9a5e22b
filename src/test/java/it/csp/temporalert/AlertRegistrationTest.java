/*
 * Checks that MainActivity, at start, registers the device with the replacement backend and sends
 * the notifying areas as a JSON list. It also checks that after the location manager returns with
 * no area notifying any more, the device is unregistered.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.csp.temporalert.database.AreasDataSource;
import stubs.server.ReplacementServer;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertRegistrationTest {

    @Test
    public void registersTheNotifyingAreasAtStartAndUnregistersWhenNoneNotifies() {
        returningUser();
        // Notification level 2 makes this area part of the registration; its address, coordinates,
        // radius and level reappear in the JSON below.
        Area home = saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("registerClient", ReplacementServer.lastBackendRequest().get("action"));
        String[] registration = ReplacementServer.registrations().get(DEVICE_ID);
        // The first element must be non-empty; the second is the areas list exactly as serialised.
        assertFalse(registration[0].isEmpty());
        assertEquals("[{\"addr\":\"10121 Torino TO\",\"lat\":45.07,\"lng\":7.68,\"rad\":10,\"min_level\":2}]", registration[1]);

        shadowOf(activity).clickMenuItem(R.id.location_manager);
        Intent manager = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Level 0 turns notifications off. The change is written straight to the database while
        // the manager screen is open, and a cancelled result alone is enough to make MainActivity
        // re-check.
        home.setNotification(0);
        AreasDataSource areas = new AreasDataSource(RuntimeEnvironment.getApplication());
        areas.open();
        areas.updateEntry(home);
        // The result is delivered for the intent the menu item started, matching the pending
        // request.
        shadowOf(activity).receiveResult(manager, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("unregisterClient", ReplacementServer.lastBackendRequest().get("action"));
        assertNull(ReplacementServer.registrations().get(DEVICE_ID));
    }
}
