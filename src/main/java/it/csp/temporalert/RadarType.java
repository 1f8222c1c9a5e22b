package it.csp.temporalert;

/**
 * One entry of the radar overlay type dialog: name, description, value and whether it is the
 * stored type.
 */
public class RadarType {
	private String _name;
	private String _description;
	private String _value;
	private boolean _selected;

	public String getName () {
		return _name;
	}

	public void setName (String name) {
		_name = name;
	}

	public String getDescription () {
		return _description;
	}

	public void setDescription (String description) {
		_description = description;
	}

	public void setValue (String value) {
		_value = value;
	}

	public boolean isSelected () {
		return _selected;
	}

	public void setSelected (boolean selected) {
		_selected = selected;
	}
}
