/*
 * Saves three areas, gives the third an exclusive notification value and expects it to be the only
 * notifying area, then clears it and expects no notifying area while all three rows remain.
 */
package it.csp.temporalert.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.csp.temporalert.Area;

import static it.csp.temporalert.AppTestSupport.saveArea;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
public class AreasDataSourceTest {

    @Test
    public void exclusiveNotificationLeavesOnlyTheChosenArea() {
        saveArea("Casa", "Via Po, Torino", 45.07, 7.69, 10, 1);
        saveArea("Lavoro", "Genova", 44.40, 8.94, 20, 2);
        Area mare = saveArea("Mare", "Savona", 44.31, 8.48, 5, 0);
        AreasDataSource areas = new AreasDataSource(getApplication());

        areas.setNotificationToArea(mare, 3, true);
        List<Area> notifying = areas.getAreasWithNotifications();
        assertEquals(1, notifying.size());
        assertEquals("Mare", notifying.get(0).getName());
        assertEquals(3, notifying.get(0).getNotification());

        // Clearing goes through the Area read back from the list, with value 0 and the exclusive
        // flag still set.
        areas.setNotificationToArea(notifying.get(0), 0, true);
        assertTrue(areas.getAreasWithNotifications().isEmpty());
        // open() is called only before getAllEntries; the notification calls above run on a source
        // this test has not opened.
        areas.open();
        assertEquals(3, areas.getAllEntries().size());
    }
}
