/*
 * Shows one numbered help page. newInstance stores a zero-based page index in the fragment's
 * arguments. onCreateView reads that index back, uses it to pick a title from a string-array
 * resource, and loads the matching HTML asset into a WebView.
 */
package it.csp.temporalert.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.csp.temporalert.R;

import java.util.Arrays;
import java.util.List;

public class HelpFragmentPage extends Fragment {
	List<String> pageTitles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_help_page, container, false);
		
		// retrieve tutorial page titles from resources
		pageTitles = Arrays.asList(getResources().getStringArray(R.array.help_pages_titles));
		
		// get current page number
		int page = getArguments().getInt("page");
		
		// set page title
		TextView titleTv = v.findViewById(R.id.title);
		// The index is zero-based but shown one-based: page 0 displays "1. " followed by the first
		// title. An index past the end of the array makes get() throw.
		titleTv.setText(page+1 + ". " + pageTitles.get(page));

		// set page content
		WebView contentWv = v.findViewById(R.id.help_content);
		contentWv.setLayerType(View.LAYER_TYPE_NONE, null);
		// Asset files are also numbered from one, so page 2 loads tutorial/page3.html.
		contentWv.loadUrl("file:///android_asset/tutorial/page" + (page + 1) + ".html");

		return v;
	}

	public static HelpFragmentPage newInstance(int _page) {
		// The page goes into the arguments Bundle instead of a field, so onCreateView can read it
		// under the same "page" key when the fragment's view is built.
		HelpFragmentPage f = new HelpFragmentPage();
		Bundle b = new Bundle();
		b.putInt("page", _page);
		f.setArguments(b);
		return f;
	}
}
