/*
 * Checks the help pages. The tutorial menu item starts HelpActivity for result at the page named
 * by its pageIndex extra. The pager holds five pages, and moving it shows the matching one. The
 * area-position map screen also opens help from its message panel. open builds HelpActivity at a
 * zero-based index, and title finds the fragment shown for the pager's current item.
 */
package it.csp.temporalert;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.csp.temporalert.help.HelpActivity;
import it.csp.temporalert.wizard.ChooseAreaPositionOnMap;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpShowsThePagesFromTheRequestedOne() {
        MainActivity main = mainWatchingHome();
        shadowOf(main).clickMenuItem(R.id.tutorial);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.TUTORIAL_REQUEST, started.requestCode);
        // The -1 default is used only if the extra is missing. The value sent by the menu must
        // land on the first page.
        assertEquals("1. La schermata principale", title(open(started.intent.getIntExtra("pageIndex", -1)), "tutorial/page1.html"));

        // Indices are zero-based: index 3 shows page4.html, whose title is numbered 4.
        HelpActivity help = open(3);
        assertEquals("4. Le notifiche di allerta", title(help, "tutorial/page4.html"));
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        settle();
        assertEquals("5. L'immagine radar", title(help, "tutorial/page5.html"));

        ChooseAreaPositionOnMap map = Robolectric.buildActivity(ChooseAreaPositionOnMap.class).setup().get();
        map.findViewById(R.id.message_panel).performClick();
        started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    private static HelpActivity open(int pageIndex) {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new android.content.Intent().putExtra("pageIndex", pageIndex)).setup().get();
        settle();
        return help;
    }

    /** The title of the page shown, after checking that its content is the given asset. */
    private static String title(HelpActivity help, String asset) {
        int current = ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem();
        for (Fragment page : help.getSupportFragmentManager().getFragments()) {
            // Null entries in the fragment list are skipped. The match is the fragment whose page
            // argument equals the current item, for example item 4 for page5.html.
            if (page != null && page.getArguments().getInt("page") == current) {
                WebView content = page.getView().findViewById(R.id.help_content);
                assertEquals("file:///android_asset/" + asset, shadowOf(content).getLastLoadedUrl());
                return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
            }
        }
        // Reached when no live fragment carries the current item's index.
        throw new AssertionError("page " + current + " not shown");
    }
}
