/*
 * Checks that MainActivity gives up when its map cannot be created. The map fragment is removed
 * between start and the later lifecycle steps. The activity then finishes and starts
 * CustomDialogActivity. Its dialog names the map error and the Google Play Services version, and
 * its positive button closes it.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapUnavailableTest {

    @Test
    public void withoutAMapTheAppExplainsAndCloses() {
        returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 0);
        // Only create and start run here, so the map fragment can still be removed before
        // postCreate and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity main = controller.get();
        // The map can't be created: no map fragment in the screen
        FragmentManager fragments = main.getSupportFragmentManager();
        // commitNow removes the fragment at once, so it is gone before postCreate runs.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.map)).commitNow();
        controller.postCreate(null).resume(); // a finished activity's window is never shown
        settle();
        assertTrue(main.isFinishing());
        // The error screen's intent is read from the application's shadow, not from the
        // activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomDialogActivity.class.getName(), started.getComponent().getClassName());
        Activity dialogActivity = Robolectric.buildActivity(CustomDialogActivity.class, started).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Impossibile avviare l'applicazione", shadowOf(dialog).getTitle());
        String text = shadowOf(dialog).getMessage().toString();
        assertTrue(text.startsWith("Errore durante la creazione della mappa."));
        // With no installed Play Services version known, the message ends with N.D. as the
        // version.
        assertTrue(text.endsWith("Versione di Google Play Services attualmente installata sul dispositivo: N.D."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogActivity.isFinishing());
    }
}
