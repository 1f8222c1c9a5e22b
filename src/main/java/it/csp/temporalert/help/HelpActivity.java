/*
 * Shows the help pages in a ViewPager whose page count is the length of help_pages_titles, with
 * each page built by HelpFragmentPage.newInstance from its position.
 */
package it.csp.temporalert.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import it.csp.temporalert.R;

/**
 * The user guide: one HelpFragmentPage per help_pages_titles entry in a ViewPager, opened at the
 * "pageIndex" extra (first page when absent).
 */
public class HelpActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager()));
		// With no pageIndex extra the pager opens on page 0.
		pager.setCurrentItem(getIntent().getIntExtra("pageIndex", 0));
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby page fragments and saves the state of the rest,
	 * so pages are rebuilt from their position as the user swipes.
	 */
	private class HelpPagerAdapter extends FragmentStatePagerAdapter {

		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return HelpFragmentPage.newInstance(position);
		}

		@Override
		public int getCount() {
			// The count is read from resources on each call, and newInstance must accept every
			// index below it.
			return getResources().getStringArray(R.array.help_pages_titles).length;
		}
	}
}
