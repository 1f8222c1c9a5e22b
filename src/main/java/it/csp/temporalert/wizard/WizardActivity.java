/*
 * Runs a two-step wizard for creating or editing an Area: a position-picking fragment, then a
 * settings fragment, both swapped into the same container. currentStep decides whether back/cancel
 * returns to the first step or closes the activity with RESULT_CANCELED. An Area passed in the
 * "area_to_modify" extra skips straight to the settings step in modification mode, which also
 * enables a delete menu entry. Confirming saves through AreasDataSource (update or insert);
 * deleting only returns the area id to the caller in the result Intent.
 */
package it.csp.temporalert.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.csp.temporalert.Area;
import it.csp.temporalert.R;
import it.csp.temporalert.database.AreasDataSource;

public class WizardActivity extends ActionBarActivity {
	public FragmentManager fragmentManager;
	ChooseAreaPositionFragment mChoosePositionFrag;
	ChooseAreaSettingsFragment mChooseAreaSettingsFrag;
	LinearLayout buttons;
	private final int STEP_1 = 1;
	private final int STEP_2 = 2;
	/**
	 * Read by back(): STEP_1 closes the wizard, STEP_2 returns to position picking.
	 */
	private int currentStep;
	Button confirmButton = null;
	Button cancelButton = null;
	private Area mArea;
	AreasDataSource areasDS = null;
	ArrayAdapter<Area> mAdapter = null;
	Area areaToModify;
	private boolean modificationMode;
	/**
	 * Holds "nome_non_inserito" until a rename is accepted; onConfirm applies it only once it
	 * differs.
	 */
	private String nameModified;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		fragmentManager = getSupportFragmentManager();
		buttons = (LinearLayout) findViewById(R.id.buttons);
		
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(onCancel);
		currentStep = STEP_1;
		mArea = null;
		
		if (null != getIntent().getExtras()) {
			if(null !=getIntent().getExtras().getParcelable("area_to_modify")){
				areaToModify = getIntent().getExtras().getParcelable("area_to_modify");
				// The two-argument overload is called before the field is set, so it receives
				// modification mode as a parameter. It leaves currentStep at STEP_1, so
				// back/cancel closes the wizard instead of returning to position picking.
				firstStepCompleted(areaToModify,true);
				modificationMode = true;
				nameModified = "nome_non_inserito";
				// Must follow firstStepCompleted, which made the confirm button visible.
				confirmButton.setVisibility(View.GONE);
			}	
		}else{
			startFirstStep();
		}	
	}

	/* clicking confirm button after setting settings
	confirm button is hidden in modification mode */ 
	public void onConfirm(View view) {
		// The settings fragment builds the final Area; it must exist, so this runs only after
		// firstStepCompleted.
		mArea = mChooseAreaSettingsFrag.getArea();
		if(modificationMode){
			// matches() is a full-string regex test; with no metacharacters in the marker, it acts
			// as an equality check.
			if(!nameModified.matches("nome_non_inserito")){
				mArea.setName(nameModified);
			}	
		}
		areasDS = new AreasDataSource(this);
		areasDS.open();
		// The fragment's own flag, not this activity's, picks update versus insert.
		if(mChooseAreaSettingsFrag.isModificationMode()){
			areasDS.updateEntry(mArea);
		}else{
			areasDS.createNewAreasRecord(mArea);
		}		
		// RESULT_OK without data, unlike deleteArea, which attaches "id_area_to_delete".
		setResult(Activity.RESULT_OK);
		finish();
	}

	/* clicking cancel button */
	View.OnClickListener onCancel = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			back();
		}
	};

	/* pressing back-key */
	@Override
	public void onBackPressed() {
		back();
	}

	/* managing back flow */
	private void back() {
		switch (currentStep) {
		case (STEP_1):
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case (STEP_2):
			startFirstStep();
			break;
		}
	}

	/* starting choosing position fragment */
	public void startFirstStep() {
		// The button bar is hidden during position picking; firstStepCompleted shows it again.
		confirmButton.setVisibility(View.INVISIBLE);
		cancelButton.setText(getString(R.string.cancel_btn));
		currentStep = this.STEP_1;
		buttons.setVisibility(View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, ChooseAreaPositionFragment.newInstance());
		ft.commit();
	}

	/* first step has been completed, starting settings fragment.
	 * @param tempAreaAfterFirstStep Area created in first step (or area to modify) */
	public void firstStepCompleted(Area tempAreaAfterFirstStep){
		// A newly picked area always enters the settings step outside modification mode.
		firstStepCompleted(tempAreaAfterFirstStep,false);
	}
	public void firstStepCompleted(Area tempAreaAfterFirstStep, boolean modificationMode) {
		mChooseAreaSettingsFrag = ChooseAreaSettingsFragment.newInstance(tempAreaAfterFirstStep, modificationMode);
		if (mChooseAreaSettingsFrag != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.container, mChooseAreaSettingsFrag);
			// A name search can end while the activity is stopped (the user left it). Its state
			// is already saved, and a recreated wizard builds its step again in onCreate.
			ft.commitAllowingStateLoss();
		}
		confirmButton.setVisibility(View.VISIBLE);
		cancelButton.setText(getString(R.string.back));
		buttons.setVisibility(View.VISIBLE);
		currentStep = this.STEP_2;
		if(modificationMode){
			currentStep = this.STEP_1;
			cancelButton.setText(getString(R.string.cancel_btn));
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Outside modification mode, returning false shows no options menu.
		if(modificationMode){
			getMenuInflater().inflate(R.menu.location_modification_menu, menu);
			// Older platforms get a black discard icon for the first menu item.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_discard_black));
			}
			return true;
		}else{
			return false;
		}		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(modificationMode){
			switch (item.getItemId()) {
				case R.id.delete:
					showDeletionPopUp();
					return true;
				default:
					return false;
			}
		}	
		return false;	
	}
	
	private void showDeletionPopUp(){
		String areaName;
		// The marker means no name was set, so the address is used as the label.
		if(areaToModify.getName().matches("nome_non_inserito")){
			areaName = areaToModify.getAddress();
		}else{
			areaName = areaToModify.getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_alert_message)+"\r\n\r\n"+areaName)
		.setTitle(R.string.delete_alert_title);	
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			deleteArea();
		 }
		});
		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
		   	}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void deleteArea(){
		//returning the id of the area to delete to the calling activity
		Intent data = new Intent();
		long id = areaToModify.getId();
		data.putExtra("id_area_to_delete", id);
		setResult(Activity.RESULT_OK, data);	
	    finish();//finishing activity
	}
	
	/**
	 * Pre-fills the field with the name, or with the address when the name is the marker.
	 * Accepting stores the text in nameModified and shows it as the title. It is written to the
	 * database only when onConfirm runs.
	 */
	private void showModifyNamePopUp() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.modify_name));
		final View dialogView = inflater.inflate(R.layout.modify_dialog,null); // inflating: view from xml

		final EditText edit_text_name = dialogView.findViewById(R.id.location_name);
		if(areaToModify.getName().matches("nome_non_inserito")){
			edit_text_name.setText(areaToModify.getAddress());
		}else{
			edit_text_name.setText(areaToModify.getName());
		}
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int id) {
				  // Looks the field up again in the inflated view, which still holds the user's
				  // edits.
				  final EditText edit_text_name = dialogView.findViewById(R.id.location_name);
				  nameModified = edit_text_name.getText().toString(); //update name to save
				  setTitle(nameModified); //update view title
				  dialog.dismiss();
			  }
		});
		builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show(); 
	}
}
