/*
 * Builds the preference screen from the preferences XML and keeps summaries and checkbox states
 * matching stored values, which it reads through a SharedPreferencesHelper created in onCreate.
 * onResume registers this fragment for shared-preference changes and fills summaries, checkbox
 * states and change hooks. onPause unregisters it, so onSharedPreferenceChanged refreshes
 * summaries only while the fragment is resumed. Turning on advanced settings or keep-screen-on
 * first shows a confirmation dialog, and the dialog's buttons set the final checkbox state.
 */
package it.csp.temporalert.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import it.csp.temporalert.R;
import it.csp.temporalert.TimePreference;
import it.csp.temporalert.helpers.SharedPreferencesHelper;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * Set in onCreate before any summary work, and read by every later callback, which relies on
	 * it being non-null.
	 */
	SharedPreferencesHelper mSharedPrefsHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		mSharedPrefsHelper = new SharedPreferencesHelper(getActivity());

		//Imposto il riassunto dinamico della posizione sulla mappa (gli altri in onResume)
		onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences(), "show_my_location");

		//Seleziono la preferenza specificata se net bundle e' stato passato un parametro "select_key"
		if(getArguments() != null && getArguments().getString("select_key") != null) {
			// "notifications_filter" is the only value checked, and its only effect is a debug log
			// entry.
			if(getArguments().getString("select_key").equals("notifications_filter")) {
				Log.d("StormTest.Tag.Debug", "Seleziono: " + getArguments().getString("select_key"));
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		//Aggiorno i riassunti di inizio e fine silenzio notturno delle notifiche
		TimePreference tp_start = (TimePreference)findPreference("silent_notification_night_start");
		// These two time keys must exist in the XML, because their lookups are not null-checked as
		// the checkboxes below are.
		tp_start.setSummary(mSharedPrefsHelper.getSilentNotificationNightStart());

		TimePreference tp_end = (TimePreference)findPreference("silent_notification_night_end");
		tp_end.setSummary(mSharedPrefsHelper.getSilentNotificationNightEnd());
		
		//Advanced Settings checkbox hook
		CheckBoxPreference cp_enableAdvancedSettings = (CheckBoxPreference)findPreference("enable_advanced_settings");
		if(cp_enableAdvancedSettings != null) {
			// Reset on every resume, and setChecked also stores false, so advanced settings must
			// be confirmed again each time the screen comes back.
			cp_enableAdvancedSettings.setChecked(false);	//Always start unchecked
			cp_enableAdvancedSettings.setOnPreferenceChangeListener(this);
		}

		//Alternative geocoding checkbox
		CheckBoxPreference cp_useAlternateGecoding = (CheckBoxPreference)findPreference("use_alternative_geocoding");
		if(cp_useAlternateGecoding != null) {
			// The checkbox takes its state from the helper rather than from its own stored value.
			cp_useAlternateGecoding.setChecked(mSharedPrefsHelper.getUseAlternativeGeocoding());
		}
		
		//Show/Hide extended radius area on map
		CheckBoxPreference cp_showExtendedAreaRadius = (CheckBoxPreference)findPreference("show_extended_area_radius");
		if(cp_showExtendedAreaRadius != null)
			cp_showExtendedAreaRadius.setChecked(mSharedPrefsHelper.getShowExtendedAreaRadius());
		
		//Hide show extended area checkbox when advanced settings are not visible
		ListPreference lp_radarOverlayType = (ListPreference)findPreference("radar_overlay_type");
		PreferenceScreen advancedSettingsScreen = (PreferenceScreen)findPreference("advanced_settings_screen");
		if(lp_radarOverlayType != null && advancedSettingsScreen != null) {
			// The radar overlay list only has to exist here and is not read; when the helper
			// reports advanced settings hidden, the extended-radius checkbox is removed from the
			// advanced screen.
			if(!mSharedPrefsHelper.getAdvancedSettingsVisible() && cp_showExtendedAreaRadius != null) {
				advancedSettingsScreen.removePreference(cp_showExtendedAreaRadius);
			}
		}
		
		
		//Auto update frequency hook
		ListPreference lp_autoUpdateFrequency = (ListPreference)findPreference("auto_update_data_frequency");
		// The disabled summary is chosen when the list's own value parses to 0, while the minute
		// count comes from the helper; a non-numeric list value would make parseInt throw.
		if(lp_autoUpdateFrequency != null) {

			// Integer division: a stored 300 gives 5, 90 gives 1, and 59 gives 0.
			int autoUpdateFrequencyInMinutes = mSharedPrefsHelper.getAutoUpdateDataFrequency() / 60;

			//Handle summary
			if(Integer.parseInt(lp_autoUpdateFrequency.getValue()) == 0)
				lp_autoUpdateFrequency.setSummary(R.string.preferences_data_auto_update_disabled_summary);
			else if(autoUpdateFrequencyInMinutes == 1)
				lp_autoUpdateFrequency.setSummary(getResources().getString(R.string.preferences_data_auto_update_frequency_summary).replaceAll("%%VAL%% minuti", "minuto") );
			else
	  			lp_autoUpdateFrequency.setSummary(getResources().getString(R.string.preferences_data_auto_update_frequency_summary).replaceAll("%%VAL%%", "" + autoUpdateFrequencyInMinutes));

			//Hook for changes
	  		lp_autoUpdateFrequency.setOnPreferenceChangeListener(this);
		}
		
		//keep screen on checkbox hook
		CheckBoxPreference cp_keepScreenOn = (CheckBoxPreference)findPreference("keep_screen_on");
		if(cp_keepScreenOn != null) {
			cp_keepScreenOn.setOnPreferenceChangeListener(this);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Same summary rules as onResume, except that here the disabled text is chosen by the
		// computed minutes, so any stored value under 60 also counts as disabled.
		if(key.equals("auto_update_data_frequency")) {
			ListPreference autoUpdateFrequency = (ListPreference)findPreference("auto_update_data_frequency");

			int autoUpdateFrequencyInMinutes = mSharedPrefsHelper.getAutoUpdateDataFrequency() / 60;

			// For 300 the resource text gets "5" wherever %%VAL%% appears; for 60 to 119 the
			// phrase "%%VAL%% minuti" becomes "minuto", which changes nothing if the resource
			// lacks that exact phrase.
			if(autoUpdateFrequencyInMinutes == 0) 
				autoUpdateFrequency.setSummary(R.string.preferences_data_auto_update_disabled_summary);
			else if(autoUpdateFrequencyInMinutes == 1)
				autoUpdateFrequency.setSummary(getResources().getString(R.string.preferences_data_auto_update_frequency_summary).replaceAll("%%VAL%% minuti", "minuto") );
			else
	  			autoUpdateFrequency.setSummary(getResources().getString(R.string.preferences_data_auto_update_frequency_summary).replaceAll("%%VAL%%", "" + autoUpdateFrequencyInMinutes));
			
		}

		if(key.equals("silent_notification_night_start")) {
			TimePreference tp = (TimePreference)findPreference("silent_notification_night_start");
			tp.setSummary(mSharedPrefsHelper.getSilentNotificationNightStart());
		}
		if(key.equals("silent_notification_night_end")) {
			TimePreference tp_end = (TimePreference)findPreference("silent_notification_night_end");
			tp_end.setSummary(mSharedPrefsHelper.getSilentNotificationNightEnd());
		}
		
		if(key.equals("show_my_location")) {
			CheckBoxPreference cp_myLoc = (CheckBoxPreference)findPreference("show_my_location");
			// A missing key defaults to true, which shows the enabled summary.
			if(sharedPreferences.getBoolean("show_my_location", true))
				cp_myLoc.setSummary(R.string.preferences_show_my_location_on_map_summary);
			else
				cp_myLoc.setSummary(R.string.preferences_show_my_location_on_map_disabled_summary);
		}
		
		if(key.equals("use_alternative_geocoding")) {
			CheckBoxPreference cp_useAlternateGecoding = (CheckBoxPreference)findPreference("use_alternative_geocoding");
			// Copies the checkbox state into the helper's setter each time this key changes.
			mSharedPrefsHelper.setUseAlternativeGeocoding(cp_useAlternateGecoding.isChecked());
		}
		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// Only switching a box on shows a dialog; switching it off passes straight through to the
		// final return.
		if(preference.getKey().equals("enable_advanced_settings")) {
			if((Boolean)newValue == true) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle(R.string.warning);
				adb.setMessage("La modifica di queste impostazioni potrebbe portare a funzionamenti anomali dell'app.\nProcedere con cautela.\n\nContinuare?");
				adb.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((CheckBoxPreference)findPreference("enable_advanced_settings")).setChecked(true);
					}
				});
				adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((CheckBoxPreference)findPreference("enable_advanced_settings")).setChecked(false);
					}
				});
				// Back presses and taps outside cannot dismiss the dialog, so it closes only
				// through SI or NO, and each button sets the checkbox explicitly.
				adb.setCancelable(false);
				adb.create();
				adb.show();
			}
		}
		
		if(preference.getKey().equals("keep_screen_on")) {
			if((Boolean)newValue == true) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle(R.string.warning);
				adb.setMessage("Abilitando questa opzione, il display del dispositivo rimarrà acceso durante la visualizzazione della schermata principale.\n\nQuesto potrebbe ridurre la durata della batteria.\n\nContinuare?");
				adb.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CheckBoxPreference cp_keepScreenOn = (CheckBoxPreference)findPreference("keep_screen_on");
						cp_keepScreenOn.setChecked(true);
						// Unlike the advanced-settings dialog, both answers here also write the
						// choice through the helper.
						mSharedPrefsHelper.setKeepScreenOn(true);
					}
				});
				adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CheckBoxPreference cp_keepScreenOn = (CheckBoxPreference)findPreference("keep_screen_on");
						cp_keepScreenOn.setChecked(false);
						mSharedPrefsHelper.setKeepScreenOn(false);
					}
				});
				adb.setCancelable(false);
				adb.show();
			}
		}

		// Every change is accepted, so the new value is stored at once; a NO answer then sets the
		// checkbox, and through it the stored value, back to false.
		return true;
	}

	
}
