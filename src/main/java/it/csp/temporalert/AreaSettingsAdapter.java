/*
 * Supplies the rows for an area's settings list: a list of setting IDs, starting with name and
 * radius, each shown as a label and value row taken from the current Area. getView inflates
 * setting_list_item only when no recycled view is passed in, then fills it by setting ID and tags
 * the row with that ID. add and setArea change the data without calling notifyDataSetChanged, so
 * the list shows the change only when getView runs again.
 */
package it.csp.temporalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AreaSettingsAdapter extends BaseAdapter {

	ArrayList<Integer> _settings;
	Context _context;
	Area _area;
	
	public AreaSettingsAdapter(Context context, Area area){
		this._context = context;
		this._settings = new ArrayList<Integer>();
		this._settings.add(Constants.AREA_NAME_SETTING_ID);
		this._settings.add(Constants.AREA_RADIUS_SETTING_ID);
		this._area = area;
	}
	
	@Override
	public int getCount() {
		return this._settings.size();
	}

	@Override
	public Integer getItem(int pos) {
		return this._settings.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so items can only be told apart by position or tag.
		return 0;
	}
	
	public void add(Integer item){
		this._settings.add(item);
	}
	
	public void setArea(Area area){
		this._area = area;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		
		// Reuses the recycled row when the list passes one in, and inflates a new one only
		// otherwise.
		if(row == null){
			LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.setting_list_item, null);
		}
		
		Integer currentSetting = this._settings.get(position);
		TextView settingLabelTV = row.findViewById(R.id.setting_label);
		TextView settingValueTV = row.findViewById(R.id.setting_value);
		
		switch(currentSetting){
		
			case Constants.AREA_NAME_SETTING_ID://Nome
				settingLabelTV.setText(R.string.location_name);
				// The pattern has no regex metacharacters, so this behaves like equals: a name
				// equal to the placeholder shows the address instead.
				if (_area.getName().matches("nome_non_inserito"))
					settingValueTV.setText(_area.getAddress());
				else
					settingValueTV.setText(_area.getName());
				// The tag stores the setting ID on the row view, so code holding only the view can
				// read it with getTag.
				row.setTag(Constants.AREA_NAME_SETTING_ID);
				break;
				
			case Constants.AREA_RADIUS_SETTING_ID://Raggio
				settingLabelTV.setText(R.string.observation_radius);
				// Shows the radius in km, for example 20 becomes "20 km".
				settingValueTV.setText(_area.getRadius()+" km");
				row.setTag(Constants.AREA_RADIUS_SETTING_ID);
				break;

		}
		
		return row;
	}
}
