/*
 * Tests the wizard's first step with a simulated GPS fix. The fix is reverse geocoded through the
 * step fragment's shadowed Geocoder and shown as street and town, and using it moves to step two
 * and, on confirm, saves the area. The geocoder answer is set before the fix is simulated, so it
 * is ready when the fix is looked up. deviceAddress builds the single Address that the map and
 * coverage tests also feed their geocoders.
 */
package it.csp.temporalert.wizard;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.software.shell.fab.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import it.csp.temporalert.Area;
import it.csp.temporalert.R;
import it.csp.temporalert.database.AreasDataSource;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAreaAtCurrentPositionTest {

    /** An address as the device's Geocoder gives it: street, "CAP town province", country. */
    static List<Address> deviceAddress(String street, String town, String line, double lat, double lng) {
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, street + ", 12");
        a.setAddressLine(1, line);
        a.setAddressLine(2, "Italia");
        a.setThoroughfare(street);
        a.setLocality(town);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return Collections.singletonList(a);
    }

    @Test
    public void savesTheCoveredPositionOfTheDevice() {
        Context context = returningUser();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ChooseAreaPositionFragment step1 = (ChooseAreaPositionFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        shadowOf(step1.geoCoder).setFromLocation(deviceAddress("Via Po", "Torino", "10124 Torino TO", 45.0705, 7.6930));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0705);
        fix.setLongitude(7.6930);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        assertEquals("Via Po, Torino", ((TextView) wizard.findViewById(R.id.location_address)).getText().toString());
        ActionButton useCurrentLocation = (ActionButton) wizard.findViewById(R.id.use_current_location);
        assertTrue(useCurrentLocation.isActivated());
        useCurrentLocation.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Step two is confirmed untouched, so the radius of 10 asserted below is the one it starts
        // with.
        wizard.findViewById(R.id.confirm_btn).performClick();

        AreasDataSource areas = new AreasDataSource(wizard);
        areas.open();
        Area saved = areas.getAllEntries().get(0);
        assertEquals("Via Po, Torino", saved.getAddress());
        assertEquals(10, saved.getRadius());
        assertEquals(45.0705, saved.getLatitude(), 1e-6);
        assertEquals(7.6930, saved.getLongitude(), 1e-6);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aFixAwaitedByTheButtonCompletesTheStep() {
        Context context = returningUser();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ChooseAreaPositionFragment step1 = (ChooseAreaPositionFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        shadowOf(step1.geoCoder).setFromLocation(deviceAddress("Via Po", "Torino", "10124 Torino TO", 45.0705, 7.6930));
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0705);
        fix.setLongitude(7.6930);
        locations.simulateLocation(fix);
        settle();
        // With the last known fix cleared, the click is expected to wait for a new fix, and the
        // second simulated fix is what should open step two.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // the fix has gone stale
        wizard.findViewById(R.id.use_current_location).performClick();
        locations.simulateLocation(fix);
        settle();
        // Once the fix arrives, the container holds step two, built from the geocoded address.
        ChooseAreaSettingsFragment step2 = (ChooseAreaSettingsFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Via Po, Torino", step2.getArea().getAddress());
    }
}
