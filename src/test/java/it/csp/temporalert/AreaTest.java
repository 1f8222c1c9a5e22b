/*
 * Unit tests of Area. The four radius ids map to 5, 10, 20 and 50 km and back, and an unknown id
 * gives 10 km. The address text built from an android Address joins street and locality, falls
 * back to either one alone, or uses a placeholder.
 */
package it.csp.temporalert;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AreaTest {

    @Test
    public void radiusIdsMapBothWaysAndUnknownMeansTenKm() {
        Area area = new Area();
        int[] km = {5, 10, 20, 50};
        for (int id = 0; id < km.length; id++) {
            area.setRadiusFromRadiusID(id);
            assertEquals(km[id], area.getRadius());
            assertEquals(id, area.getRadiusID());
        }
        // Id 7 is outside the table and yields the 10 km default.
        area.setRadiusFromRadiusID(7);
        assertEquals(10, area.getRadius());
        // 15 km is not in the table and maps back to id 1, the id of 10 km.
        area.setRadius(15);
        assertEquals(1, area.getRadiusID());
    }

    @Test
    public void addressTextPrefersStreetAndLocality() {
        assertEquals("Via Po, Torino", area("Via Po", "Torino").getAddress());
        // An empty street is treated like a missing one.
        assertEquals("Torino", area("", "Torino").getAddress());
        assertEquals("Via Po", area("Via Po", null).getAddress());
        assertEquals("Torino", area(null, "Torino").getAddress());
        // With neither a street nor a locality, the placeholder text is used.
        assertEquals("indirizzo_non_presente", area(null, null).getAddress());
        Area a = area("Via Po", "Torino");
        // The coordinates are taken from the Address unchanged, compared with zero tolerance.
        assertEquals(45.07, a.getLatitude(), 0);
        assertEquals(7.69, a.getLongitude(), 0);
    }

    private static Area area(String street, String locality) {
        Address address = new Address(Locale.ITALY);
        address.setThoroughfare(street);
        address.setLocality(locality);
        address.setLatitude(45.07);
        address.setLongitude(7.69);
        return new Area(address, 10, "nome_non_inserito", 0);
    }
}
