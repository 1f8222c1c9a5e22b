/*
 * Backs a list of saved areas read from AreasDataSource. Each row shows a name and address, a
 * notification bell and an edit button. updateAreas is the one load path: the constructors call
 * it, and deleteArea and the bell toggle call it again after writing. Row taps return the chosen
 * position to the hosting LocationsManagerActivity, edit taps go through ListDelegate, and bell
 * changes end with a broadcast. getSpinnerAreasAdapter builds a separate string list from the same
 * _areas.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;
import it.csp.temporalert.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class AreasAdapter extends BaseAdapter {
	
	Context _context;
	/**
	 * Replaced by a freshly opened instance on every updateAreas call, so deleteArea and the bell
	 * listener use whichever instance was created last.
	 */
	AreasDataSource _areasDS;
	/**
	 * Stays null until updateAreas runs; getCount and getItem treat null as an empty list.
	 */
	ArrayList<Area> _areas = null;
	boolean _isMainActivity = false;
	private ListDelegate delegate;

	public AreasAdapter(Context context,ListDelegate delegate) {
		this._context = context;
		this.delegate = delegate;
		// Loads at construction, so the list has rows as soon as it is attached.
		this.updateAreas();
	}

	public AreasAdapter(Context context, boolean isMainActivity,ListDelegate delegate) {
		// TODO: usare un progress loading qui
		this._context = context;
		this.delegate = delegate;
		this.updateAreas();
		this._isMainActivity = isMainActivity;

	}

	@Override
	public int getCount() {
		return (_areas != null) ? _areas.size() : 0;

	}

	@Override
	public Area getItem(int pos) {
		// Gives null instead of throwing for a negative or past-the-end position, or before any
		// load.
		Area returnArea = null;
		if (_areas != null && pos >= 0)
			if (pos < _areas.size())
				returnArea = _areas.get(pos);
		return returnArea;
	}

	@Override
	public long getItemId(int position) {
		// TODO: dare un tag univoco?
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
	
		// A recycled row may arrive here, so every tag and listener below is set again on each
		// bind rather than only when a row is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_locations_row, null);
			
		}

		TextView nameTV = convertView.findViewById(R.id.location_name);
		TextView addressTV = convertView.findViewById(R.id.location_address);
		// Refreshed on every bind so the row click reads the position of the area now shown, not
		// the one this recycled view first held.
		convertView.setTag(position);
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				int position = (Integer) item.getTag();
				// The casts below require the list's context to be a LocationsManagerActivity;
				// result code 6 carries the tapped position under selected_navigation_item.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("selected_navigation_item", position);
				//TODO: fare meglio
				//Update needed to let the coloured part to show up when the area selected.
				((LocationsManagerActivity) parent.getContext()).mAdapter.updateAreas();
				((LocationsManagerActivity) parent.getContext()).mAdapter.notifyDataSetChanged();
				((LocationsManagerActivity) parent.getContext()).setResult(6, returnIntent);
				((LocationsManagerActivity) parent.getContext()).finish();
			}
		});
		
		Area currentArea = _areas.get(position);
		
		// The pattern has no regex metacharacters, so matches is whole-string equality; when the
		// stored name is that placeholder, the address fills the name field, centred vertically,
		// and the address line is cleared.
		if (currentArea.getName().matches("nome_non_inserito")) {
			nameTV.setText(currentArea.getAddress());
			nameTV.setGravity(Gravity.CENTER_VERTICAL);
			addressTV.setText("");
		} else {
			nameTV.setText(currentArea.getName());
			nameTV.setGravity(Gravity.NO_GRAVITY);
			addressTV.setText(currentArea.getAddress());
		}
		
		
		
		ImageButton notifyBtn = convertView.findViewById(R.id.notify_area_btn);
		
		int currentAreaNotificationLevel = currentArea.getNotification();
		
		SharedPreferencesHelper mSharedPrefsHelper = new SharedPreferencesHelper(parent.getContext());
		int defaultNotificationLevel = mSharedPrefsHelper.getNotificationFilter();
		// An enabled area is coloured by the global filter in shared preferences, not by anything
		// on the area: yellow, orange or red for the low, medium or high filter, grey for any
		// other value; a disabled area is grey.
		if (currentAreaNotificationLevel != Constants.NOTIFICATION_NO) {
			switch (defaultNotificationLevel) {
				case Constants.NOTIFICATION_FILTER_LOW_INTENSITY:
					notifyBtn.setImageResource(R.drawable.ic_notifications_none_yellow600_36dp);
					break;
				case Constants.NOTIFICATION_FILTER_MEDIUM_INTENSITY:
					notifyBtn.setImageResource(R.drawable.ic_notifications_none_orange600_36dp);
					break;
				case Constants.NOTIFICATION_FILTER_HIGH_INTENSITY:
					notifyBtn.setImageResource(R.drawable.ic_notifications_none_red600_36dp);
					break;
				default:
					notifyBtn.setImageResource(R.drawable.ic_notifications_none_grey600_36dp);
					break;
			};
		} 
		else {
			notifyBtn.setImageResource(R.drawable.ic_notifications_none_grey600_36dp);
		}
		
		// Stored under a resource-id key so it stays apart from the plain tag used by the row and
		// the edit button.
		notifyBtn.setTag(R.id.currentPosition, position);
		notifyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int currentPosition = (Integer)v.getTag(R.id.currentPosition);
				SharedPreferencesHelper mSharedPrefsHelper = new SharedPreferencesHelper(parent.getContext());
				int level =  mSharedPrefsHelper.getNotificationFilter();
				// Toggles the area between NOTIFICATION_NO and NOTIFICATION_YES in the data
				// source.
				if (_areas.get(position).getNotification() == Constants.NOTIFICATION_NO){
					Log.d( "it.csp.temporalert", "Notification selected (level "+level+") for area: " + currentPosition);
					_areasDS.setNotificationToArea(_areas.get(position), Constants.NOTIFICATION_YES, "std".equals("std"));

				} 
				else{
					Log.d( "it.csp.temporalert", "Notification deselected for area: " + currentPosition);
					_areasDS.setNotificationToArea(_areas.get(position), Constants.NOTIFICATION_NO, "std".equals("std"));
				}
				// Resets the last notification timestamp and level to zero, then reloads the rows
				// and sends the update broadcast.
				mSharedPrefsHelper.setLastNotificationTimestamp(0L);
				mSharedPrefsHelper.setLastNotificationLevel(0);
				updateAreas();
				updateMainActivity(_context);
			}
		});
		notifyBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d( "it.csp.temporalert", "notification long clicked");	
				ImageButton selectedButton = (ImageButton) v;
				// Greys the bell, then opens settings with notifications_filter preselected; the
				// result comes back to the host activity under SETTINGS_REQUEST.
				selectedButton.setImageResource(R.drawable.ic_notifications_none_grey600_36dp);
				Intent intent = new Intent(parent.getContext(), SettingsActivity.class);
				intent.putExtra("select_key", "notifications_filter");
				((Activity) parent.getContext()).startActivityForResult(intent, Constants.SETTINGS_REQUEST);				
				return true; // consume the event
			}
		});
		
		ImageButton editBtn = convertView.findViewById(R.id.edit_area_btn);
		editBtn.setTag(position);
		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d( "it.csp.temporalert", "edit selected");
				int position = (Integer) v.getTag();
				// Passes a list position, not a database id, to the host.
				delegate.modifyAreaRequest(position);
			}
		});

		return convertView;

	}

	/**
	 * Opens a new data source on each call and reads every entry; notifyDataSetChanged makes the
	 * list rebind, so bell colours are recomputed.
	 */
	public void updateAreas() {

		//TODO: devo chiudere il datasource?
		_areasDS = new AreasDataSource(_context);
		_areasDS.open();
		_areas =_areasDS.getAllEntries();
		 
		//reload the listview
		notifyDataSetChanged();
	}

	/**
	 * Takes a database id, not a list position. It needs _areasDS set by an earlier updateAreas,
	 * reopens it, deletes and reloads.
	 */
	public void deleteArea(Long id) {
		// TODO: da spostare in litener su bottone cancella

		_areasDS.open();
		_areasDS.deleteEntry(id);
		updateAreas();
	}

	public SpinnerAdapter getSpinnerAreasAdapter() {
		int index = 0;
		// One slot more than the area count for the trailing add-location entry: with three areas,
		// indices 0 to 2 hold labels and index 3 the add string; with none, only that entry
		// appears.
		String areasStrings[] = new String[_areas.size() + 1];

		for (Iterator<Area> it = _areas.iterator(); it.hasNext();) {
			Area currentArea = it.next();

			//uses the address when no name was entered
			if (currentArea.getName().matches("nome_non_inserito")) {
				areasStrings[index] = currentArea.getAddress();
			} else {
				areasStrings[index] = currentArea.getName();
			}

			index++;
		}
		areasStrings[index++] = _context.getString(R.string.add_location_from_spinner);

		return new ArrayAdapter<String>(_context,
				android.R.layout.simple_list_item_1, areasStrings);
	}
	
	/**
	 * Sends an implicit broadcast with action it.csp.temporalert.UpdateNotifications for any
	 * receiver registered for it.
	 */
	static void updateMainActivity(Context c) {
		Intent intent = new Intent("it.csp.temporalert.UpdateNotifications");
		c.sendBroadcast(intent);
	}
	
	/**
	 * Implemented by the host to start editing the area at a given list position.
	 */
	public interface ListDelegate {
        public void modifyAreaRequest(int position);
    }

}
