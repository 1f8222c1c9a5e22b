/*
 * Wraps the app's default SharedPreferences in typed getters and setters, each bound to one key
 * constant. The constructor takes the preferences and one Editor once, and every setter shares
 * them: it puts its value and commits at once, so the write is finished before the setter returns.
 * Getters supply a default when a key is absent. Several integer settings are stored as strings
 * and parsed on read. silentModeNow combines three stored values with the current clock time.
 */
package it.csp.temporalert.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.csp.temporalert.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPreferencesHelper {
	/**
	 * The public keys can be passed from outside to clearPreference(String). The private keys are
	 * reachable only through the methods of this class.
	 */
	public static final String KEY_RADAR_OVERLAY_TYPE = "radar_overlay_type";
	public static final String KEY_RADAR_OVERLAY_VISIBLE = "radar_overlay_visible";
	public static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
	public static final String KEY_SILENT_NOTIFICATION_NIGHT = "silent_notification_night";
	public static final String KEY_SILENT_NOTIFICATION_NIGHT_START = "silent_notification_night_start";
	public static final String KEY_SILENT_NOTIFICATION_NIGHT_END = "silent_notification_night_end";
	public static final String KEY_NOTIFICATION_NOT_ENABLED_WARN_DISPLAYED = "notification_not_enabled_warn_displayed";
	public static final String KEY_USE_ALTERNATIVE_GEOCODING = "use_alternative_geocoding";
	public static final String KEY_AUTO_UPDATE_DATA_FREQUENCY = "auto_update_data_frequency";
	public static final String KEY_SHOW_EXTENDED_AREA_RADIUS = "show_extended_area_radius";
	public static final String KEY_SHOW_MY_LOCATION = "show_my_location";
	public static final String KEY_SHOW_AREA_RADIUS = "show_area_radius";
	public static final String KEY_SHOW_RADAR_OVERLAY = "show_radar_overlay";
	public static final String KEY_NOTIFICATION_FILTER = "notifications_filter";
	private static final String KEY_NOTIFICATIONS = "notifications";
	private static final String KEY_RAPID_SETTINGS = "rapid_settings";
	private static final String KEY_LAST_SELECTED_AREA = "last_selected_area";
	private static final String KEY_GCM_REGISTRATION_UPDATE_PENDING = "gcm_registration_update_pending";
	private static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
	private static final String KEY_ANIMATION_SPEED = "animation_speed";
	private static final String KEY_DEMO = "demo";
	private static final String KEY_MAP_TYPE = "map_type";
	private static final String KEY_NOTIFICATION_TYPE_SOUND = "notification_type_sound";
	private static final String KEY_NOTIFICATION_TYPE_TTS = "notification_type_tts";
	private static final String KEY_NOTIFICATION_TYPE_TTS_VOLUME = "notification_type_tts_volume";
	private static final String KEY_NOTIFICATION_TYPE_VIBRATE = "notification_type_vibrate";
	private static final String KEY_NOTIFICATION_TYPE_LED = "notification_type_led";
	private static final String KEY_NOTIFICATION_TYPE_SCREEN_ON = "notification_type_screen_on";
	private static final String KEY_ADVANCED_SETTINGS_VISIBLE = "advanced_settings_visible";
	private static final String KEY_LAST_NOTIFICATION_TIMESTAMP = "last_notification_timestamp";
	private static final String KEY_LAST_NOTIFICATION_LEVEL = "last_notification_level";
	private static final String KEY_NOTIFICATION_TYPE_TTS_VOLUME_UNLINKED_FROM_RINGER = "notification_type_tts_volume_unlinked_from_ringer";
	private static final String KEY_FIRST_START = "first_start";

	// The SharedPreferences instance via which preferences can be accessed
	private SharedPreferences mSharedPrefs;
	// The Editor instance via which preferences can be stored
	private SharedPreferences.Editor mPrefsEditor;

	/**
	 * Both handles are made once here. Because every setter shares this one Editor, the commit in
	 * any setter also writes any other pending puts on it.
	 */
	public SharedPreferencesHelper(Context context) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mPrefsEditor = mSharedPrefs.edit();
	}

	public void setFirstStart(boolean isFirstStart) {
		mPrefsEditor.putBoolean(KEY_FIRST_START, isFirstStart);
		mPrefsEditor.commit();
	}

	/**
	 * An absent key reads as true, so every launch counts as a first start until
	 * setFirstStart(false) has been stored.
	 */
	public boolean getFirstStart() {
		return mSharedPrefs.getBoolean(KEY_FIRST_START, true);
	}

	public void setRapidSettings(boolean rapidSettings) {
		mPrefsEditor.putBoolean(KEY_RAPID_SETTINGS, rapidSettings);
		mPrefsEditor.commit();
	}

	public boolean getRapidSettings() {
		// Defaults to true when nothing has been stored.
		return mSharedPrefs.getBoolean(KEY_RAPID_SETTINGS, true);
	}

	public void setLastSelectedArea(int _index) {
		mPrefsEditor.putInt(KEY_LAST_SELECTED_AREA, _index);
		mPrefsEditor.commit();
	}

	public int getLastSelectedArea() {
		// Defaults to index 0 when no area has been stored.
		return mSharedPrefs.getInt(KEY_LAST_SELECTED_AREA, 0);
	}

	public void setNotifications(boolean notification) {
		mPrefsEditor.putBoolean(KEY_NOTIFICATIONS, notification);
		mPrefsEditor.commit();
	}

	public boolean getNotifications() {
		// Defaults to false, so this reads as off until setNotifications(true) is stored.
		return mSharedPrefs.getBoolean(KEY_NOTIFICATIONS, false);
	}

	public int getNotificationFilter() {
		// The value is stored as a string and parsed here, so a stored "2" returns 2 and the
		// default "1" returns 1. A stored string that is not an integer makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(mSharedPrefs.getString(KEY_NOTIFICATION_FILTER, "1"));
	}

	public void setNotificationFilter(int _notificationFilter) {
		// Written as a string so that it matches what getNotificationFilter parses: "" + 5 stores
		// "5".
		mPrefsEditor.putString(KEY_NOTIFICATION_FILTER, "" + _notificationFilter);
		mPrefsEditor.commit();
	}

	public void setGcmRegistrationUpdatePending(boolean value) {
		mPrefsEditor.putBoolean(KEY_GCM_REGISTRATION_UPDATE_PENDING, value);
		mPrefsEditor.commit();
	}

	public boolean getGcmRegistrationUpdatePending() {
		// Defaults to true, so an update reads as pending until
		// setGcmRegistrationUpdatePending(false) has been stored.
		return mSharedPrefs.getBoolean(KEY_GCM_REGISTRATION_UPDATE_PENDING, true);
	}

	public void setGcmRegistrationId(String value) {
		mPrefsEditor.putString(KEY_GCM_REGISTRATION_ID, value);
		mPrefsEditor.commit();
	}

	public String getGcmRegistrationId() {
		// Returns null when no id has been stored, so callers must check for null before using it.
		return mSharedPrefs.getString(KEY_GCM_REGISTRATION_ID, null);
	}

	public int getAnimationSpeed() {
		// Same string-stored integer pattern as the notification filter, with a default of 1000.
		return Integer.parseInt(mSharedPrefs.getString(KEY_ANIMATION_SPEED, "1000"));
	}

	public void setAnimationSpeed(int _animationSpeed) {
		mPrefsEditor.putString(KEY_ANIMATION_SPEED, "" + _animationSpeed);
		mPrefsEditor.commit();
	}

	public void setDemoMode(boolean demoMode) {
		mPrefsEditor.putBoolean(KEY_DEMO, demoMode);
		mPrefsEditor.commit();
	}

	public long getLastNotificationTimestamp() {
		// Returns 0 when no timestamp has been stored.
		return mSharedPrefs.getLong(KEY_LAST_NOTIFICATION_TIMESTAMP, 0);
	}

	public void setLastNotificationTimestamp(long _timestamp) {
		mPrefsEditor.putLong(KEY_LAST_NOTIFICATION_TIMESTAMP, _timestamp);
		mPrefsEditor.commit();
	}

	public int getLastNotificationLevel() {
		// Returns 0 when no level has been stored.
		return mSharedPrefs.getInt(KEY_LAST_NOTIFICATION_LEVEL, 0);
	}

	public void setLastNotificationLevel(int _level) {
		mPrefsEditor.putInt(KEY_LAST_NOTIFICATION_LEVEL, _level);
		mPrefsEditor.commit();
	}

	public boolean getDemoMode() {
		return mSharedPrefs.getBoolean(KEY_DEMO, false);
	}

	public void clearAllPreferences() {
		// Removes every key in the default preferences, not only the keys named here. Getters then
		// fall back to their defaults, so getFirstStart() returns true again.
		mPrefsEditor.clear();
		mPrefsEditor.commit();
	}

	public void clearPreference(String _key) {
		// Accepts any key string. Removing a key that is absent leaves the preferences unchanged.
		mPrefsEditor.remove(_key);
		mPrefsEditor.commit();
	}

	public int getMapType() {
		// Parsed from a stored string, with a default of 1.
		return Integer.parseInt(mSharedPrefs.getString(KEY_MAP_TYPE, "1"));
	}

	public void setMapType(int _type) {
		mPrefsEditor.putString(KEY_MAP_TYPE, "" + _type);
		mPrefsEditor.commit();
	}

	public boolean isNotificationSoundEnabled() {
		// This flag and the vibration, LED and screen-on flags all default to false. None of them
		// has a setter in this class.
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_TYPE_SOUND, false);
	}

	public boolean isNotificationTTSEnabled() {
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_TYPE_TTS, false);
	}

	public boolean isNotificationTTSVolumeUnlinkedFromRinger() {
		// Unlike the other notification flags, this one defaults to true.
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_TYPE_TTS_VOLUME_UNLINKED_FROM_RINGER, true);
	}

	public void setNotificationTTSVolumeUnlinkedFromRinger(boolean unlinked) {
		mPrefsEditor.putBoolean(KEY_NOTIFICATION_TYPE_TTS_VOLUME_UNLINKED_FROM_RINGER, unlinked);
		mPrefsEditor.commit();
	}

	public int getNotificationTTSVolume() {
		// Returns 0 when no volume has been stored.
		return mSharedPrefs.getInt(KEY_NOTIFICATION_TYPE_TTS_VOLUME, 0);
	}

	public void setNotificationTTSVolume(int _volume) {
		mPrefsEditor.putInt(KEY_NOTIFICATION_TYPE_TTS_VOLUME, _volume);
		mPrefsEditor.commit();
	}

	public boolean isNotificationVibrationEnabled() {
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_TYPE_VIBRATE, false);
	}

	public boolean isNotificationLedEnabled() {
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_TYPE_LED, false);
	}

	public boolean isNotificationScreenOnEnabled() {
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_TYPE_SCREEN_ON, false);
	}

	public void setAdvancedSettingsVisible(boolean value) {
		mPrefsEditor.putBoolean(KEY_ADVANCED_SETTINGS_VISIBLE, value);
		mPrefsEditor.commit();
	}

	public boolean getAdvancedSettingsVisible() {
		return mSharedPrefs.getBoolean(KEY_ADVANCED_SETTINGS_VISIBLE, false);
	}

	public void setMyLocationVisible(boolean value) {
		mPrefsEditor.putBoolean(KEY_SHOW_MY_LOCATION, value);
		mPrefsEditor.commit();
	}

	public boolean getMyLocationVisible() {
		return mSharedPrefs.getBoolean(KEY_SHOW_MY_LOCATION, true);
	}

	public void setAreaRadiusVisible(int value) {
		// stored as a string, as read back by getAreaRadiusVisible()
		mPrefsEditor.putString(KEY_SHOW_AREA_RADIUS, "" + value);
		mPrefsEditor.commit();
	}

	public int getAreaRadiusVisible() {
		// The default string "3" parses to 3.
		return Integer.parseInt(mSharedPrefs.getString(KEY_SHOW_AREA_RADIUS, "3"));
	}

	public void setShowRadarOverlay(boolean value) {
		mPrefsEditor.putBoolean(KEY_SHOW_RADAR_OVERLAY, value);
		mPrefsEditor.commit();
	}

	public boolean getShowRadarOverlay() {
		// Defaults to false. Its key is separate from KEY_RADAR_OVERLAY_VISIBLE, which
		// getRadarOverlayVisible reads.
		return mSharedPrefs.getBoolean(KEY_SHOW_RADAR_OVERLAY, false);
	}

	public void setUseAlternativeGeocoding(boolean value) {
		mPrefsEditor.putBoolean(KEY_USE_ALTERNATIVE_GEOCODING, value);
		mPrefsEditor.commit();
	}

	public boolean getUseAlternativeGeocoding() {
		return mSharedPrefs.getBoolean(KEY_USE_ALTERNATIVE_GEOCODING, false);
	}

	public int getAutoUpdateDataFrequency() {
		// Seconds; defaults to 300 (5 minutes) when nothing is stored.
		return Integer.parseInt(mSharedPrefs.getString(KEY_AUTO_UPDATE_DATA_FREQUENCY, "300"));
	}

	public void setAutoUpdateDataFrequency(int _frequency) {
		// Written as a string so that getAutoUpdateDataFrequency can parse it back.
		mPrefsEditor.putString(KEY_AUTO_UPDATE_DATA_FREQUENCY, "" + _frequency);
		mPrefsEditor.commit();
	}

	public void setShowExtendedAreaRadius(boolean extendedAreaRadius) {
		mPrefsEditor.putBoolean(KEY_SHOW_EXTENDED_AREA_RADIUS, extendedAreaRadius);
		mPrefsEditor.commit();
	}

	public boolean getShowExtendedAreaRadius() {
		return mSharedPrefs.getBoolean(KEY_SHOW_EXTENDED_AREA_RADIUS, false);
	}

	public boolean isSilentNotificationByNightEnabled() {
		// Defaults to false. silentModeNow checks this before anything else.
		return mSharedPrefs.getBoolean(KEY_SILENT_NOTIFICATION_NIGHT, false);
	}

	public String getSilentNotificationNightStart() {
		// Both bounds default to "00:00" and are passed as they are to Utils.isTimeBetweenTwoTime
		// in silentModeNow.
		return mSharedPrefs.getString(KEY_SILENT_NOTIFICATION_NIGHT_START, "00:00");
	}

	public String getSilentNotificationNightEnd() {
		return mSharedPrefs.getString(KEY_SILENT_NOTIFICATION_NIGHT_END, "00:00");
	}

	public boolean silentModeNow() {
		// Formats the current time as a 24-hour HH:mm string, such as 23:15, and passes it with
		// the stored start and end to Utils.isTimeBetweenTwoTime. Because of the &&, that window
		// check only runs when night silence is enabled.
		Date now = new Date();
		// format "now" as time
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat timeFormatOut = new SimpleDateFormat("HH:mm");
		return isSilentNotificationByNightEnabled() && Utils.isTimeBetweenTwoTime(getSilentNotificationNightStart(), getSilentNotificationNightEnd(), timeFormatOut.format(now));
	}

	public void setNotificationNotEnabledWarnDisplayed(boolean displayed) {
		mPrefsEditor.putBoolean(KEY_NOTIFICATION_NOT_ENABLED_WARN_DISPLAYED, displayed);
		mPrefsEditor.commit();
	}

	public boolean getNotificationNotEnabledWarnDisplayed() {
		// Defaults to false until setNotificationNotEnabledWarnDisplayed(true) has been stored.
		return mSharedPrefs.getBoolean(KEY_NOTIFICATION_NOT_ENABLED_WARN_DISPLAYED, false);
	}

	public void setKeepScreenOn(boolean value) {
		mPrefsEditor.putBoolean(KEY_KEEP_SCREEN_ON, value);
		mPrefsEditor.commit();
	}

	public boolean getKeepDisplayOn() {
		// Reads KEY_KEEP_SCREEN_ON, the same key that setKeepScreenOn writes, even though the
		// method names differ.
		return mSharedPrefs.getBoolean(KEY_KEEP_SCREEN_ON, false);
	}

	public String getRadarOverlayType() {
		// Returns the stored type string, or "ist" when none has been stored.
		return mSharedPrefs.getString(KEY_RADAR_OVERLAY_TYPE, "ist");
	}

	public void setRadarOverlayType(String _type) {
		mPrefsEditor.putString(KEY_RADAR_OVERLAY_TYPE, _type);
		mPrefsEditor.commit();
	}

	public void setRadarOverlayVisible(boolean value) {
		mPrefsEditor.putBoolean(KEY_RADAR_OVERLAY_VISIBLE, value);
		mPrefsEditor.commit();
	}

	public boolean getRadarOverlayVisible() {
		// Defaults to false when nothing has been stored.
		return mSharedPrefs.getBoolean(KEY_RADAR_OVERLAY_VISIBLE, false);
	}

}
