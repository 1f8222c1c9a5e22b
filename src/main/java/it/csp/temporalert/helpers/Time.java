package it.csp.temporalert.helpers;

/**
 * One of TimeValuesHelper's fixed time choices: a label and its length in minutes.
 */
class Time {
	private String _label;
	private int _minutes;

	public Time (String label, int minutes) {
		_label = label;
		_minutes = minutes;
	}

	public String getLabel () {
		return _label;
	}

	public int getMinutes () {
		return _minutes;
	}
}
