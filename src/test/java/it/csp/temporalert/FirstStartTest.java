/*
 * Checks the first-launch terms screen with fresh preferences. answerTerms launches MainActivity
 * and finds the TermsOfUseActivity it started for result. It presses one button there and feeds
 * the result back to MainActivity. Accepting clears the first-start flag and offers the guide,
 * whose positive button opens HelpActivity. Declining finishes MainActivity and leaves the flag
 * set.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import it.csp.temporalert.help.HelpActivity;
import it.csp.temporalert.helpers.SharedPreferencesHelper;
import stubs.server.ReplacementServer;

import static it.csp.temporalert.AppTestSupport.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private MainActivity main;

    /** Launches the app with fresh preferences and answers the terms with the given button. */
    private void answerTerms(int button) {
        ReplacementServer.ensureStarted();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        IntentForResult terms = startedForResult(TermsOfUseActivity.class);
        assertEquals(Constants.FIRST_LAUNCH_REQUEST, terms.requestCode);
        Activity shown = Robolectric.buildActivity(TermsOfUseActivity.class, terms.intent).setup().get();
        shown.findViewById(button).performClick();
        assertTrue(shown.isFinishing());
        // The result code set by the terms screen is handed to MainActivity by hand, with no data
        // intent.
        shadowOf(main).receiveResult(terms.intent, shadowOf(shown).getResultCode(), null);
    }

    /**
     * Pops started-for-result intents until one targets the given class, throwing the others away.
     * If the queue runs out first, started is null and the assertion fails with the class name as
     * its message.
     */
    private IntentForResult startedForResult(Class<?> target) {
        IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && !started.intent.getComponent().getClassName().equals(target.getName()));
        assertNotNull(target.getName(), started);
        return started;
    }

    @Test
    public void acceptingStoresTheChoiceAndSiOpensTheGuide() {
        answerTerms(R.id.accept_btn);
        assertFalse(new SharedPreferencesHelper(main).getFirstStart());
        assertFalse(main.isFinishing());
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Visualizzare la guida all'uso?", shadowOf(guide).getTitle());
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Constants.TUTORIAL_REQUEST, startedForResult(HelpActivity.class).requestCode);
    }

    @Test
    public void decliningClosesTheApp() {
        answerTerms(R.id.decline_btn);
        assertTrue(main.isFinishing());
        assertTrue(new SharedPreferencesHelper(main).getFirstStart());
    }
}
