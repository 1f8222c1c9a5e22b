/*
 * Tests adding an area by place name with the alternative geocoding preference set, from typing a
 * prefix in the wizard to the marker that MainActivity shows. pick and choose type into the search
 * field and tap the first suggestion. pick also settles so the lookup ends, while choose leaves it
 * running so that a test can recreate or stop the activity mid-lookup. Other tests check the
 * warning for an uncovered place, and that step two, hosted alone, keeps its area and mode across
 * recreation.
 */
package it.csp.temporalert.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import it.csp.temporalert.Area;
import it.csp.temporalert.MainActivity;
import it.csp.temporalert.R;
import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** By name through the web geocoding API: Robolectric's ShadowGeocoder does not answer Geocoder.getFromLocationName(String, int). */
@RunWith(RobolectricTestRunner.class)
public class AddAreaByNameTest {

    @Test
    public void savesTheCoveredPlaceAndMainActivitySelectsIt() {
        // The preference is stored before any activity is built, so the wizard reads it from the
        // start.
        new SharedPreferencesHelper(returningUser()).setUseAlternativeGeocoding(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // MainActivity is expected to start the wizard for a result at setup; that same intent
        // builds the wizard and later carries the result back.
        Intent wizardIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, wizardIntent).setup().get();
        pick(wizard, "Pavi"); // a town of cities_list
        ListView settings = (ListView) wizard.findViewById(R.id.settings_list);
        // Row 0 opens the name dialog; row 1 opens a choice list whose item 2 is expected to give
        // the radius of 20 asserted below.
        shadowOf(settings).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.location_name)).setText("Casa");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(settings).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.confirm_btn).performClick();

        AreasDataSource areas = new AreasDataSource(wizard);
        areas.open();
        List<Area> rows = areas.getAllEntries();
        assertEquals(1, rows.size());
        assertEquals("Casa", rows.get(0).getName());
        assertEquals("Pavia", rows.get(0).getAddress());
        assertEquals(20, rows.get(0).getRadius());
        assertEquals(45.1847, rows.get(0).getLatitude(), 1e-6);
        assertEquals(9.1582, rows.get(0).getLongitude(), 1e-6);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());

        // Delivering the result and then resuming is what makes MainActivity show the new area,
        // which is found by its marker title.
        shadowOf(main.get()).receiveResult(wizardIntent, Activity.RESULT_OK, null);
        main.resume();
        settle();
        GoogleMap map = mainMap(main.get());
        assertTrue(map.getMarkers().get(0).getTitle().contains("Casa"));
    }

    @Test
    public void warnsForAPlaceWithoutCoverageAndEnablesTheFieldsAgain() {
        new SharedPreferencesHelper(returningUser()).setUseAlternativeGeocoding(true);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Every town of cities_list is covered: suggest one the stand-in places outside the radar
        AutoCompleteTextView search = (AutoCompleteTextView) wizard.findViewById(R.id.search_by_name);
        ((ArrayAdapter<String>) search.getAdapter()).add("Roma");
        // Roma was added to the adapter before typing, so the filter can offer it for "Rom" and
        // the pick geocodes a place without coverage.
        search = pick(wizard, "Rom");
        // The field stays disabled while the warning is up; its OK button re-enables and empties
        // it and leaves the wizard on step one, as the null settings list shows.
        assertFalse(search.isEnabled());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isEnabled());
        assertEquals("", search.getText().toString());
        assertTrue(wizard.findViewById(R.id.cancel_btn).isEnabled());
        assertNull(wizard.findViewById(R.id.settings_list));
    }

    @Test
    public void aNameSearchOutlivesARotationAndALeave() {
        new SharedPreferencesHelper(returningUser()).setUseAlternativeGeocoding(true);
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class).setup();
        choose(wizard.get(), "Pavi");
        wizard.recreate(); // rotated while the name is geocoded: its reply is dropped
        settle();
        // After recreation, the dropped reply must not leave the field disabled.
        assertTrue(wizard.get().findViewById(R.id.search_by_name).isEnabled());
        choose(wizard.get(), "Pavi");
        wizard.pause().stop().saveInstanceState(new Bundle()); // left (home) while it is geocoded
        settle();
        // The reply that came while the activity was stopped is expected to be applied on return,
        // so step two is shown.
        wizard.start().resume();
        assertNotNull(wizard.get().findViewById(R.id.settings_list));
    }

    @Test
    public void stepTwoKeepsItsAreaAndModeWhenRecreated() {
        returningUser();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Area area = new Area(1, "Casa", "Pavia", 9.1582, 45.1847, 10, 0);
        // true puts step two in modification mode; commitNow attaches it before recreate, after
        // which the area and the mode must be restored.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, ChooseAreaSettingsFragment.newInstance(area, true)).commitNow();
        host.recreate();
        ChooseAreaSettingsFragment step2 = (ChooseAreaSettingsFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Casa", step2.getArea().getName());
        assertTrue(step2.isModificationMode());
        ListView settings = host.get().findViewById(R.id.settings_list);
        // Row 0 of the restored list shows the area's name.
        assertEquals("Casa", ((TextView) settings.getChildAt(0).findViewById(R.id.setting_value)).getText().toString());
    }

    /** Types the start of a name and taps the first suggestion. */
    private static AutoCompleteTextView pick(WizardActivity wizard, String typed) {
        AutoCompleteTextView search = choose(wizard, typed);
        // Settling lets the geocoding of the picked name finish and lets the wizard react to it.
        settle();
        return search;
    }

    /** The same, leaving the geocoding of the name running. */
    private static AutoCompleteTextView choose(WizardActivity wizard, String typed) {
        AutoCompleteTextView search = (AutoCompleteTextView) wizard.findViewById(R.id.search_by_name);
        search.setText(typed);
        // Settling lets the filter publish its suggestions before the drop-down is shown.
        settle();
        search.showDropDown(); // as the focused field does on a device when its filter completes
        // The latest ListPopupWindow of the application is the field's drop-down, and its item 0
        // is the first suggestion.
        shadowOf(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView()).performItemClick(0);
        return search;
    }
}
