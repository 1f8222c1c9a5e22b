/*
 * Shows a list of Preview entries, one row per entry, with a time label and an event count.
 * Entries start empty and are appended through add.
 */
package it.csp.temporalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PreviewsAdapter extends BaseAdapter {
	Context _context;
	ArrayList<Preview> _previews = new ArrayList<Preview> ();

	public PreviewsAdapter (Context context) {
		_context = context;
		_previews = new ArrayList<Preview> ();
	}

	@Override
	public int getCount () {
		return _previews.size();
	}

	@Override
	public Preview getItem (int pos) {
		return _previews.get(pos);
	}

	@Override
	public long getItemId (int position) {
		return 0;
	}

	/**
	 * Appends the item without notifying observers, so the list redraws only after
	 * notifyDataSetChanged.
	 */
	public void add (Preview item) {
		_previews.add(item);
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = ( ( LayoutInflater ) _context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) )
				.inflate(R.layout.list_previews_row, null);

		Preview currentPreview = _previews.get(position);

		final TextView timeTV = convertView.findViewById(R.id.time_label);
		final TextView countTV = convertView.findViewById(R.id.events_count);

		// For a time of 30, the label reads the future_situation string, then "30", then the
		// minutes string, separated by spaces.
		timeTV.setText(_context.getString (R.string.future_situation) + " " + currentPreview.getTime() + " " +
			_context.getString(R.string.minutes));
		// Turning the count into a String first matters, because setText with a bare int would
		// treat it as a resource id.
		countTV.setText("" + currentPreview.getCount());

		return convertView;
	}


}
