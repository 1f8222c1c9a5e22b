/*
 * Checks isCoveredByRadar of the wizard's first step and of the map screen on the same addresses.
 * The Torino address is covered in both and the Roma one in neither. Single-line addresses are
 * judged too, and null gives false in both.
 */
package it.csp.temporalert.wizard;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import it.csp.temporalert.R;

import static it.csp.temporalert.wizard.AddAreaAtCurrentPositionTest.deviceAddress;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoverageCheckTest {

    @Test
    public void theProvinceAtTheEndOfTheAddressDecides() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ChooseAreaPositionFragment step1 = (ChooseAreaPositionFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        ChooseAreaPositionOnMap onMap = Robolectric.buildActivity(ChooseAreaPositionOnMap.class).setup().get();

        Address torino = deviceAddress("Via Po", "Torino", "10124 Torino TO", 45.07, 7.69).get(0);
        Address roma = deviceAddress("Via Appia", "Roma", "00118 Roma RM", 41.90, 12.49).get(0);
        assertTrue(step1.isCoveredByRadar(torino));
        assertTrue(onMap.isCoveredByRadar(torino));
        assertFalse(step1.isCoveredByRadar(roma));
        assertFalse(onMap.isCoveredByRadar(roma));
        assertTrue(step1.isCoveredByRadar(oneLine("10121 Torino TO, Italia")));
        // A single line ending in a town, with no postal code or province, is still covered, while
        // a line holding only the country is not.
        assertTrue(step1.isCoveredByRadar(oneLine("Piazza De Ferrari, Genova")));
        assertFalse(step1.isCoveredByRadar(oneLine("Italia")));
        assertFalse(step1.isCoveredByRadar(null));
        assertFalse(onMap.isCoveredByRadar(null));
    }

    private static Address oneLine(String line) {
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, line);
        return a;
    }
}
