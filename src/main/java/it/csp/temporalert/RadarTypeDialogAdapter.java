package it.csp.temporalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter of the radar overlay type dialog: each row shows a type's name and description, and a
 * radio button checked on the selected type.
 */
public class RadarTypeDialogAdapter extends BaseAdapter {
	Context _context;
	ArrayList<RadarType> _radarTypes;

	public RadarTypeDialogAdapter (Context context, ArrayList<RadarType> radarTypes) {
		_context = context;
		_radarTypes = radarTypes;
	}

	@Override
	public int getCount () {
		return _radarTypes.size();
	}

	@Override
	public RadarType getItem (int pos) {
		return _radarTypes.get(pos);
	}

	@Override
	public long getItemId (int position) {
		return position;
	}

	/**
	 * Makes the type at position the only selected one and refreshes the list.
	 */
	public void selectItem (int position) {
		for (int i = 0; i < _radarTypes.size(); i++)
			_radarTypes.get(i).setSelected(i == position);
		notifyDataSetChanged();
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = ( ( LayoutInflater ) _context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) )
				.inflate(R.layout.list_radar_type_row, parent, false);

		RadarType currentType = _radarTypes.get(position);

		((TextView) convertView.findViewById(R.id.radar_type_name)).setText(currentType.getName());
		((TextView) convertView.findViewById(R.id.radar_type_description)).setText(currentType.getDescription());
		((RadioButton) convertView.findViewById(R.id.radar_type_radio)).setChecked(currentType.isSelected());

		return convertView;
	}
}
