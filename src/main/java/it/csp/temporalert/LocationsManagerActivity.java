/*
 * Lists the saved areas and starts WizardActivity to add a new area or change an existing one.
 * AreasAdapter supplies the rows and reports edit requests back through modifyAreaRequest. Results
 * from the wizard come back to onActivityResult, which refreshes the list, deletes an area or
 * closes this screen. onResume reloads the areas every time the screen comes to the foreground.
 */
package it.csp.temporalert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.software.shell.fab.ActionButton;

import it.csp.temporalert.wizard.WizardActivity;

public class LocationsManagerActivity extends ActionBarActivity implements AreasAdapter.ListDelegate {

	ListView listView;
	private ActionButton newAreaFab;

	public AreasAdapter mAdapter = null;

	Area _areaToDelete = null;
	Area _areaToModify = null;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations_manager);
		mAdapter = new AreasAdapter(this, this);

		listView = (ListView) findViewById(R.id.locationsListView);
		listView.setAdapter(mAdapter);
		// Registers the list for a long-press context menu.
		registerForContextMenu(listView);


		newAreaFab = (ActionButton) findViewById(R.id.new_area_button);
		newAreaFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWizardNewArea();
			}
		});

	}



	public void startWizardNewArea(){
		Intent intent = new Intent(this, it.csp.temporalert.wizard.WizardActivity.class);
		startActivityForResult(intent, Constants.SET_NEW_LOCATION_REQUEST);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode){

			// After a new area is saved, the list is refreshed, result code 3 is passed back to
			// whoever opened this screen, and the screen closes.
			case Constants.SET_NEW_LOCATION_REQUEST:
				if (resultCode == RESULT_OK){
					mAdapter.updateAreas();
					mAdapter.notifyDataSetChanged();
					setResult(3);
					finish();
				}
				break;

			case Constants.LOCATION_MODIFY_REQUEST:
				if (resultCode == RESULT_OK){
					if (data != null){
						// An id of 0 or less, including the default used when the extra is
						// missing, is ignored, so nothing is deleted for it.
						if(data.hasExtra("id_area_to_delete") ) {
							long id = data.getLongExtra("id_area_to_delete", 0);
							if (id > 0)
							deleteArea(id);
						}
					}else {
						mAdapter.updateAreas();
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
		}
	}


	@Override
	protected void onResume(){
		Log.d("StormTest.Tag.Debug", "[LocationManagerActivity] onResume");
		// Android calls onActivityResult before onResume, so the list is reloaded after every
		// return from the wizard as well.
		mAdapter.updateAreas();
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location_manager_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void modifyAreaRequest(int currentAreaIndex) {

		Intent intent = new Intent (this, WizardActivity.class);
		// The area at the tapped position is put into the intent as an extra, so the wizard can
		// start from its current values.
		intent.putExtra("area_to_modify", mAdapter.getItem(currentAreaIndex));
		startActivityForResult(intent, Constants.LOCATION_MODIFY_REQUEST);
	}


	/**
	 * Requires _areaToDelete to be set; it only forwards that area's id.
	 */
	public void deleteArea () {
		deleteArea(_areaToDelete.getId());
	}

	public void deleteArea (Long id) {
		mAdapter.deleteArea(id);
		mAdapter.notifyDataSetChanged();
	}


}
