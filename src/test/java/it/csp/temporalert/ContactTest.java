/*
 * Checks that the contact menu item opens a chooser around a mailto draft and then finishes the
 * main activity. A returning user with one saved area is set up first, so the menu is used from
 * the normal main screen.
 */
package it.csp.temporalert;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void contactOpensAMailChooserWithTheDeviceIdAndFinishes() {
        returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        shadowOf(activity).clickMenuItem(R.id.contactUs);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail travels inside the chooser as its EXTRA_INTENT. Its body must carry the
        // DEVICE_ID constant from AppTestSupport.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(DEVICE_ID));
        assertTrue(activity.isFinishing());
    }
}
