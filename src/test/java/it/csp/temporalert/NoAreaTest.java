/*
 * Checks that a returning user with no saved area is sent straight to WizardActivity. The wizard
 * is started for result with the SET_NEW_LOCATION_REQUEST code.
 */
package it.csp.temporalert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import it.csp.temporalert.wizard.WizardActivity;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoAreaTest {

    @Test
    public void opensTheWizardForANewArea() {
        returningUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The wizard must be the first activity MainActivity starts for result.
        IntentForResult wizard = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(Constants.SET_NEW_LOCATION_REQUEST, wizard.requestCode);
    }
}
