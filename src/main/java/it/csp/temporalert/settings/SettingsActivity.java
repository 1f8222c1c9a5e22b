/*
 * Hosts the settings screen: it places a SettingsFragment into the content area, hands it this
 * activity's intent extras as arguments, and shows an up arrow that closes the activity.
 */
package it.csp.temporalert.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class SettingsActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingsFragment sf = new SettingsFragment();
		// Forwarding the extras lets the fragment read its "select_key" argument.
		sf.setArguments(getIntent().getExtras());
		getFragmentManager().beginTransaction().replace(android.R.id.content, sf).commit();

	    ActionBar actionBar = getSupportActionBar();
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setShowHideAnimationEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// The up arrow just finishes this activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}
