/*
 * Builds a fixed list of four Time entries from Constants, in the order of the 60, 45, 30 and 15
 * minute constants, and answers lookups against it. It gives label arrays for start or end
 * pickers, minutes for a label, and a list index for a minute value. The date and time methods
 * format a Date with Android's DateFormat through a Calendar created on each call. All lookups
 * share the iter field, which is reassigned at the start of each loop.
 */
package it.csp.temporalert.helpers;

import android.content.Context;

import it.csp.temporalert.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class TimeValuesHelper {

	Context _context;
	ArrayList<Time> timeValues;
	Iterator<Time> iter;
	private Calendar cal;

	public TimeValuesHelper(Context context) {
		this._context = context;
		timeValues = new ArrayList<Time>();
		timeValues.add(new Time(Constants.TIME_60_MINUTES_LABEL, Constants.TIME_60_MINUTES_VALUE));
		timeValues.add(new Time(Constants.TIME_45_MINUTES_LABEL, Constants.TIME_45_MINUTES_VALUE));
		timeValues.add(new Time(Constants.TIME_30_MINUTES_LABEL, Constants.TIME_30_MINUTES_VALUE));
		timeValues.add(new Time(Constants.TIME_15_MINUTES_LABEL, Constants.TIME_15_MINUTES_VALUE));

	}

	public String[] getStartOrEndArray(int startOrEnd) {
		String[] timeArray = new String[timeValues.size()];
		int index = 0;
		// Each pass calls iter.next() once and increments index, which keeps the array aligned
		// with the list. Start entries get a leading minus, so a label L becomes "-L".
		for (iter = timeValues.iterator(); iter.hasNext(); index++)
			if (startOrEnd == Constants.START_TIME)
				timeArray[index] = "-" + iter.next().getLabel();
			else
				timeArray[index] = iter.next().getLabel();

		return timeArray;
	}

	public int getTimeSelected(String timeText) {
		for (iter = timeValues.iterator(); iter.hasNext();) {
			Time current = iter.next();
			// matches treats timeText as a regular expression that must cover the whole label, so
			// a plain label matches itself. When nothing matches, the method returns
			// Constants.TIME_DEFAULT.
			if (current.getLabel().matches(timeText)) {
				return current.getMinutes();
			}
		}
		return Constants.TIME_DEFAULT;
	}

	public ArrayList<String> getLabelsForBar() {
		// These axis labels are fixed and do not depend on timeValues.
		ArrayList<String> labels = new ArrayList<String>();
		labels.add("-60");
		labels.add("-45");
		labels.add("-30");
		labels.add("-15");
		labels.add("0");
		labels.add("30");
		labels.add("60");
		return labels;
	}

	public int getIndexFromValue(int value) {
		// Returns the position in the build order, so 0 is the entry made from
		// TIME_60_MINUTES_VALUE. A value with no entry returns 60.
		for (int i = 0; i < timeValues.size(); i++)
			if (timeValues.get(i).getMinutes() == value)
				return i;

		return 60;
	}

	public String getDateString(Date date) {
		return getDateString(date, "dd/MM/yyyy");
	}

	public String getDateString(Date date, String format) {
		// create a new cal, because you dont want to modify date itself.
		cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(date);
		return android.text.format.DateFormat.format(format, cal).toString();
	}

	public String getTimeString(Date date) {
		// kk is Android's 1-24 hour field, so times in the first hour after midnight show as
		// 24:mm.
		return getTimeString(date, "kk:mm");
	}

	public String getTimeString(Date date, String format) {
		// create a new cal, because you dont want to modify date itself.
		cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(date);
		return android.text.format.DateFormat.format(format, cal).toString();
	}

	public String getDateTimeString(Date date) {
		// Delegates to getTimeString with a combined pattern. The two-argument overloads format
		// the same way.
		return getTimeString(date, "dd/MM/yy kk:mm");
	}

	public String getDateTimeString(Date date, String format) {
		// create a new cal, because you dont want to modify date itself.
		cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(date);
		return android.text.format.DateFormat.format(format, cal).toString();
	}

}
