/*
 * Builds the about screen: it loads a bundled HTML page into a WebView, shows the app version with
 * a build timestamp, opens two web pages from logo taps, and adds hidden gestures on the version
 * and title labels. Quick taps on the version label raise a counter kept in fields that the
 * long-click listener also reads. Once enough taps are counted, a long click within a time window
 * either turns the advanced-settings flag off or asks for a password to turn it on, storing the
 * flag through SharedPreferencesHelper. A long click on the title shows the device's ANDROID_ID in
 * a dialog. The tap state lives in the activity instance, so it starts over whenever the activity
 * is created again.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends ActionBarActivity {

    //gestione archiviazione persistente
    private SharedPreferencesHelper mSharedPrefsHelper = null;

    //gestione multitap
    private Date lastVersionLabelPressed = new Date();
    /**
     * Number of taps in the current multitap run; a late tap resets it, and so does every long
     * click on the version label.
     */
    private int versionLabelPressedCount = 0;
    /**
     * Longest gap between taps that still counts as one run. It also sets how long each countdown
     * toast stays before it is cancelled, and one third of the long-click window.
     */
    private final int MAX_MULTITAP_INTERVAL = 750; //in msec
    /**
     * Taps needed before a long click acts; the countdown toast appears from half of this, that is
     * from the 4th tap.
     */
    private final int MULTITAP_REQUIRED_FOR_ADV_OPTIONS = 8;
    /**
     * Text of the last countdown toast; cleared together with the counter.
     */
    public String msg = "";

    /**
     * Set once in onCreate from Settings.Secure.ANDROID_ID and read by the title's long-click
     * dialog.
     */
    private String android_device_uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        //inizializzo l'oggetto per la gestione della archiviazione persistente
        mSharedPrefsHelper = new SharedPreferencesHelper(AboutActivity.this);

        /* Carica la versione su WEB del testo
         * -------------------------------------------------------------------- */
        WebView wv = (WebView) findViewById(R.id.about_text);
        // The layer type is set to none before loading and to software right after; the later call
        // is the one that stays in effect.
        wv.setLayerType(View.LAYER_TYPE_NONE, null);
        wv.loadUrl("file:///android_asset/about.html");
        wv.setBackgroundColor(Color.TRANSPARENT);
        //employ software rendering
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        /* -------------------------------------------------------------------- */


        /* Assegna le versioni dell'app
         * -------------------------------------------------------------------- */
        TextView versionTv = (TextView) findViewById(R.id.version);
        PackageManager pm = getApplicationContext().getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, version is null and the concatenation for the label prints
        // it as the text null.
        String version = (pInfo != null) ? pInfo.versionName : null;
        String buildDate = "";
        // The build date is the time stored on the classes.dex entry of the installed APK zip,
        // formatted day first, for example 05/03/2015 14:07:30. Any exception, including a missing
        // entry, leaves buildDate empty.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            buildDate = sdf.format(new java.util.Date(time));
            zf.close();
        } catch (Exception e) { }

        // Label reads as the version string resource, the version name, and the date in brackets;
        // an empty date gives empty brackets.
        versionTv.setText(getString(R.string.version) + " " + version + " (" + buildDate + ")");
        /* -------------------------------------------------------------------- */


        /* Assegna i comandi al logo di CSP per aprire il sito web dedicato
         * -------------------------------------------------------------------- */
        ImageView linkCsp = (ImageView) findViewById(R.id.logo_csp);
        // Each logo tap sends an ACTION_VIEW intent with a web address, so the system chooses
        // which browser opens it.
        linkCsp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntentCsp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.csp.it/"));
                AboutActivity.this.startActivity(browserIntentCsp);
            }
        });
        /* -------------------------------------------------------------------- */


        /* Assegna i comandi al logo di ARPA per aprire il sito web dedicato
         * -------------------------------------------------------------------- */
        ImageView linkArpa = (ImageView) findViewById(R.id.logo_arpa);
        linkArpa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntentArpa = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.arpa.piemonte.it/"));
                AboutActivity.this.startActivity(browserIntentArpa);
            }
        });
        /* -------------------------------------------------------------------- */


        /* Assega i comandi ai movimenti del dito sul numero di versione
         * -------------------------------------------------------------------- */
        versionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first tap of a run always counts, because the reset check needs a nonzero
                // count. A later tap resets the run if it comes more than 750 ms after the
                // previous one.
                Date now = new Date();

                //resetta il contatore se l'ultimo tap risale a troppo tempo fa
                if((versionLabelPressedCount != 0) && (now.getTime() - lastVersionLabelPressed.getTime()) > MAX_MULTITAP_INTERVAL) {
                    Log.d("StormTest.Tag.Debug", "MultiTap RESET [" + versionLabelPressedCount + "->" + 0 + "]: " + now.getTime() + " --> diff: " + (now.getTime() - lastVersionLabelPressed.getTime()));
                    // A late tap sets the count to 0, not 1, so it does not begin a new run; the
                    // next quick tap counts as 1.
                    versionLabelPressedCount = 0;
                    msg = "";
                    final Toast ts = Toast.makeText(AboutActivity.this.getApplicationContext(), "Reset", Toast.LENGTH_SHORT);
                    ts.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
                    ts.show();

                    // The toast is cancelled after MAX_MULTITAP_INTERVAL, well before LENGTH_SHORT
                    // ends, so it does not stay on screen during the next taps.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ts.cancel();
                        }
                    }, MAX_MULTITAP_INTERVAL);
                }
                //altrimenti incrementa il contatore
                else {
                    versionLabelPressedCount++;
                    //notifica all'utente (dopo 4 tap consecutivi) quante altre volte deve premere sull'etichetta del numero di versione
                    Log.d("StormTest.Tag.Debug", "MultiTap [" + versionLabelPressedCount + "]: " + now.getTime() + " --> diff: " + (now.getTime() - lastVersionLabelPressed.getTime()));
                    // With 8 required the threshold is 4, so taps 4 to 8 show 4, 3, 2, 1, 0
                    // remaining; further taps keep showing 0.
                    if(versionLabelPressedCount >= MULTITAP_REQUIRED_FOR_ADV_OPTIONS/2) {
                        if((MULTITAP_REQUIRED_FOR_ADV_OPTIONS - versionLabelPressedCount) > 0)
                            msg = (MULTITAP_REQUIRED_FOR_ADV_OPTIONS - versionLabelPressedCount) + "";
                        else
                            msg = "0";
                        final Toast ts = Toast.makeText(AboutActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        ts.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
                        ts.show();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ts.cancel();
                            }
                        }, MAX_MULTITAP_INTERVAL);
                    }
                }
                // Updated on every tap, including one that resets, so each gap is measured from
                // the tap just before it.
                lastVersionLabelPressed = now;
            }
        });
        /* -------------------------------------------------------------------- */
        versionTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //richiesta password di abilitazione delle funzioni avanzate
                Date now = new Date();
                // Acts only after at least 8 counted taps, and only if the last tap was at most
                // 2250 ms (3 × 750) before the long click.
                if((versionLabelPressedCount >= MULTITAP_REQUIRED_FOR_ADV_OPTIONS)
                        && ((now.getTime() - lastVersionLabelPressed.getTime()) <= 3*MAX_MULTITAP_INTERVAL)) {
                    Log.d("StormTest.Tag.Debug", "LongTap [" + versionLabelPressedCount + "]: " + now.getTime() + " --> diff: " + (now.getTime() - lastVersionLabelPressed.getTime()));
                    //se le funzioni avanzate sono gia' abilitate ne permette la disabilitazione
                    if(mSharedPrefsHelper.getAdvancedSettingsVisible()) {
                        final Toast ts = Toast.makeText(AboutActivity.this.getApplicationContext(), getString(R.string.advanced_settings) + " " + getString(R.string.disabled), Toast.LENGTH_SHORT);
                        ts.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
                        ts.show();
                        mSharedPrefsHelper.setAdvancedSettingsVisible(false);
                    }
                    //altrimenti il tap lungo fa iniziare la richiesta di password
                    else {
                        // Masked text input with suggestions off, so the typed text is neither
                        // shown nor offered back by the keyboard.
                        final EditText pass = new EditText(AboutActivity.this);
                        pass.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        AlertDialog.Builder alert = new AlertDialog.Builder(AboutActivity.this);
                        alert.setTitle(R.string.enter_password);
                        alert.setView(pass);

                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The typed text is compared with a fixed literal. On a mismatch
                                // the dialog closes and the flag stays as it was.
                                if(pass.getText().toString().equals("storm!")) {
                                    final Toast ts = Toast.makeText(AboutActivity.this.getApplicationContext(), getString(R.string.advanced_settings) + " " + getString(R.string.enabled), Toast.LENGTH_SHORT);
                                    ts.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
                                    ts.show();
                                    mSharedPrefsHelper.setAdvancedSettingsVisible(true);
                                }
                            }
                        });

                        alert.show();
                    }
                }
                // These resets run whether or not the gesture qualified, so every long click ends
                // the run and 8 new taps are needed.
                lastVersionLabelPressed = now;
                versionLabelPressedCount = 0;
                msg = "";
                return true; //return true to prevent calling the onClickListener on a long click
            }
        });


        /* Assega i comandi ai movimenti del dito sul titolo
         * -------------------------------------------------------------------- */
        TextView titleTv = (TextView) findViewById(R.id.about_title_text);
        // Read once here; the long-click dialog shows this stored value.
        android_device_uuid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        titleTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d("StormTest.Tag.Debug", "Device UUID: " + android_device_uuid);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                // set description
                alertDialogBuilder
                        .setMessage(android_device_uuid)
                        .setTitle("UUID");

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

                return true; //return true to prevent calling the onClickListener on a long click
            }
        });
        /* -------------------------------------------------------------------- */
    }


    //nessun menu in questa activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this activity.
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false reports that no menu item was handled here.
        return false;
    }
}
