/*
 * Keeps a time of day in hour and minute fields and shows them on a fresh 24-hour TimePicker each
 * time the dialog opens. On OK it formats the picked time as "HH:mm" and, if the change listener
 * accepts it, updates the fields and persists the string. The starting value comes from the
 * persisted string or the XML default, and both are parsed by setTime.
 */
package it.csp.temporalert;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preference holding a time of day, chosen on a 24-hour TimePicker and stored under its key as a
 * zero-padded "HH:mm" string. SettingsFragment keeps its summary.
 */
public class TimePreference extends DialogPreference {
	private int hour = 0;
	private int minute = 0;
	private TimePicker picker = null;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Clearing focus commits a value still being typed into a picker field before it is
			// read.
			picker.clearFocus();
			// For example, hour 7 and minute 5 become "07:05"; the zero padding keeps times in
			// order when they are compared as text.
			String time = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
			// A listener returning false vetoes the change, leaving both the fields and the stored
			// string as they were.
			if (callChangeListener(time)) {
				setTime(time);
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String time;
		// When restoring, a missing XML default falls back to "00:00".
		if (restorePersistedValue)
			time = getPersistedString(defaultValue == null ? "00:00" : defaultValue.toString());
		else {
			// Without restoring, an XML default must be present, or toString throws
			// NullPointerException.
			time = defaultValue.toString();
			persistString(time);
		}
		setTime(time);
	}

	private void setTime(String time) {
		// The text must hold numbers before and after a colon; anything else throws while
		// splitting or parsing.
		String[] pieces = time.split(":");
		hour = Integer.parseInt(pieces[0]);
		minute = Integer.parseInt(pieces[1]);
	}
}
