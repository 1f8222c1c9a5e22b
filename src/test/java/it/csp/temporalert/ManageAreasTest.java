/*
 * Checks LocationsManagerActivity, opened from the main menu: its bell button, its list rows, and
 * editing through WizardActivity. Results between activities are passed back by hand with
 * receiveResult. areas() reads the stored areas through a fresh AreasDataSource. The three tests
 * cover, in turn, notification choice and switching the main screen's area, row reuse, and
 * renaming, resizing and deleting.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.settings.SettingsActivity;
import it.csp.temporalert.wizard.WizardActivity;
import stubs.server.ReplacementServer;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageAreasTest {

    @Test
    public void bellNotifiesOneAreaAndARowSwitchesMainActivity() {
        returningUser();
        // Saved with notification 0, against 1 for the second area. After the bell on the first
        // row is tapped, the values read 1 and 0.
        saveArea("Casa", "Via Po, Torino", 45.07, 7.69, 10, 0);
        saveArea("Lavoro", "Genova", 44.40, 8.94, 20, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        shadowOf(main.get()).clickMenuItem(R.id.location_manager);
        Intent managerIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // MainActivity is paused while the manager is in front. It is resumed only after the
        // manager's result is delivered.
        main.pause();
        LocationsManagerActivity manager = Robolectric.buildActivity(LocationsManagerActivity.class, managerIntent).setup().get();
        ListView list = (ListView) manager.findViewById(R.id.locationsListView);
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.notify_area_btn).performClick();
        settle();
        List<Area> areas = areas();
        assertEquals(1, areas.get(0).getNotification());
        assertEquals(0, areas.get(1).getNotification());
        // The stub server's last backend request must be a registerClient whose areas field names
        // only the notified area.
        Map<String, String> request = ReplacementServer.lastBackendRequest();
        assertEquals("registerClient", request.get("action"));
        assertTrue(request.get("areas").contains("Via Po, Torino"));
        assertFalse(request.get("areas").contains("Genova"));

        // A long press on the bell opens SettingsActivity, with select_key naming the
        // notifications_filter preference.
        list.getChildAt(0).findViewById(R.id.notify_area_btn).performLongClick();
        Intent settings = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("notifications_filter", settings.getStringExtra("select_key"));

        // Tapping a row picks that area and finishes the manager. Once its result reaches
        // MainActivity, the first map marker belongs to the second area.
        list.getChildAt(1).performClick();
        assertTrue(manager.isFinishing());
        shadowOf(main.get()).receiveResult(managerIntent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        main.resume();
        settle();
        GoogleMap map = mainMap(main.get());
        assertTrue(map.getMarkers().get(0).getTitle().contains("Lavoro"));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnArea() {
        returningUser();
        saveArea("Casa", "Via Po, Torino", 45.07, 7.69, 10, 0);
        saveArea("nome_non_inserito", "Genova", 44.40, 8.94, 20, 0);
        ListView list = (ListView) Robolectric.buildActivity(LocationsManagerActivity.class).setup().get()
                .findViewById(R.id.locationsListView);
        // The first row's view is passed back as convertView for position 1, so the adapter must
        // rebind it. An area named nome_non_inserito shows its address as the name and an empty
        // address line.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("Genova", ((TextView) row.findViewById(R.id.location_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.location_address)).getText().toString());
        // Binding the same view back to position 0 must reset the name's vertical gravity to TOP,
        // so nothing from the other area stays on the row.
        list.getAdapter().getView(0, row, list);
        assertEquals(Gravity.TOP, ((TextView) row.findViewById(R.id.location_name)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void editRenamesResizesAndDeletes() {
        returningUser();
        saveArea("Casa", "Via Po, Torino", 45.07, 7.69, 10, 0);
        LocationsManagerActivity manager = Robolectric.buildActivity(LocationsManagerActivity.class).setup().get();
        ((ListView) manager.findViewById(R.id.locationsListView)).getChildAt(0).findViewById(R.id.edit_area_btn).performClick();
        Intent editIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, editIntent).setup().get();
        // In edit mode the confirm button is hidden. The edits below are read back from the
        // database without it.
        assertEquals(View.GONE, wizard.findViewById(R.id.confirm_btn).getVisibility());
        ListView settings = (ListView) wizard.findViewById(R.id.settings_list);

        // Item 0 renames the area through a dialog with an EditText. Item 1 offers radius choices,
        // where choice 0 gives a radius of 5.
        shadowOf(settings).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.location_name)).setText("Casa al mare");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the main looper's pending tasks before the next step and before the database
        // is read.
        idle();
        shadowOf(settings).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Area edited = areas().get(0);
        assertEquals("Casa al mare", edited.getName());
        assertEquals(5, edited.getRadius());

        shadowOf(wizard).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wizard.isFinishing());
        // The wizard's result reaches the manager, whose adapter must then hold no rows.
        shadowOf(manager).receiveResult(editIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        assertTrue(areas().isEmpty());
        assertEquals(0, manager.mAdapter.getCount());
    }

    private static List<Area> areas() {
        AreasDataSource areas = new AreasDataSource(org.robolectric.RuntimeEnvironment.getApplication());
        areas.open();
        return areas.getAllEntries();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
