/*
 * Asks the user once whether notifications are wanted, saves the answer, then closes. No options
 * menu is shown, because onCreateOptionsMenu returns false.
 */
package it.csp.temporalert;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

public class RapidSettingsActivity extends ActionBarActivity {

	private SharedPreferencesHelper mSharedPrefsHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rapid_settings);

		mSharedPrefsHelper = new SharedPreferencesHelper(this);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}


	/**
	 * Takes a View so it can serve as a click handler; it copies the checkbox state into the
	 * notifications preference and then finishes the activity.
	 */
	public void onConfirm (View view){
		CheckBox notifications_cb = (CheckBox) findViewById(R.id.notifications_checkbox);
		if (notifications_cb.isChecked())
			mSharedPrefsHelper.setNotifications(true);
		else
			mSharedPrefsHelper.setNotifications(false);

		finish();

	}


}
