/*
 * Builds a dialog from the launching intent's extras and shows it, with the message and the
 * details separated by a blank line, and finishes the activity when OK is pressed.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the "title", "message" and "details" extras in a dialog; OK closes the activity.
 */
public class CustomDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(intent.getStringExtra("title"));
		// A missing extra is joined in as the text "null", because string concatenation turns a
		// null reference into that word.
		builder.setMessage(intent.getStringExtra("message") + "\n\n" + intent.getStringExtra("details"));
		// Back and outside touches cannot dismiss the dialog, so OK is the only way out, and OK
		// also ends the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}
}
