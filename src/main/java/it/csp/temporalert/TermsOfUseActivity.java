package it.csp.temporalert;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * Terms of use shown at first start: accept returns RESULT_OK, decline (or back) RESULT_CANCELED.
 */
public class TermsOfUseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);
		setTitle(R.string.terms_of_use_title);
	}

	public void onAccept (View view) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void onDecline (View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
