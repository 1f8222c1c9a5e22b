/*
 * Drives the main map screen: it centres a Google map on the selected area, downloads storm cells
 * for it from a web service, draws them as coloured polygons and lets a seek bar step or animate
 * through observed and forecast instants. A refresh runs updateData, resetData and
 * updateDataOnTheMap, then a cell-count request whose reply in taskCompletionResult starts a
 * merged request; the polygons from that reply are stored in cellArchive by type and time. These
 * steps share webServiceHelper, cellsToDownload, polygonIndex, requestType, requestTime and
 * lastUpdate, and mMap must exist before updateDataOnTheMap runs. The activity also keeps a GCM
 * registration and the areas with notifications in step with a backend, and can lay a cached radar
 * image over the map.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;
import com.infteh.comboseekbar.ComboSeekBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.software.shell.fab.ActionButton;

import ir.ellarix.JustifiedTextView;

import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.help.HelpActivity;
import it.csp.temporalert.helpers.SharedPreferencesHelper;
import it.csp.temporalert.helpers.TimeValuesHelper;
import it.csp.temporalert.helpers.WebServiceHelper;
import it.csp.temporalert.settings.SettingsActivity;
import it.csp.temporalert.wizard.WizardActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen, the activity plays three listener roles: it takes action-bar dropdown
 * choices (the area), it is the delegate WebServiceHelper calls back through taskCompletionResult,
 * and it handles the time selector's seek-bar events.
 */
public class MainActivity extends ActionBarActivity
        implements ActionBar.OnNavigationListener, WebServiceHelper.TaskDelegate, SeekBar.OnSeekBarChangeListener {

    /**
     * Static so isActivityVisible can read it without an instance. It is set true near the end of
     * onResume's normal path and false in onPause, and updateData shows its 'already up to date'
     * toast only while it is true.
     */
    private static boolean                          activityVisible = false;
    /**
     * One Toast is reused for every message, so a new text replaces the old one instead of
     * stacking. It is built on the application context in onCreate and shared with the static
     * showOrAppendToast.
     */
    public static Toast                             mToast;
    /**
     * Created in onCreate after the action bar and adapters are set up. Handlers and the
     * auto-refresh runnable read settings through it at the moment they run, so preference changes
     * take effect without recreating the activity.
     */
    private SharedPreferencesHelper                 mSharedPrefsHelper = null;
    private TimeValuesHelper                        timeValuesHelper;
    /**
     * The custom seek bar that selects the instant to show; updateRequestAndLabelTime maps each of
     * its positions to a cell type and a number of minutes.
     */
    private ComboSeekBar                            timeSelector;
    private int                                     nowIndex;
    /**
     * Epoch milliseconds of the last accepted update. updateData refetches only when the time
     * since this value exceeds the minimum interval. Several paths set it to 0 so that the next
     * call is not throttled, because now minus 0 is the whole epoch time.
     */
    private long                                    lastUpdate;
    /**
     * True while the timeline animation runs. Each posted animation step checks it before
     * advancing, so stopAnimation halts the loop at the next step instead of cancelling the posted
     * runnable.
     */
    private boolean                                 animation;
    /**
     * Floating play/pause button; it is hidden while data loads and shown again by
     * togglePlayButton once the data is ready.
     */
    private ActionButton                            playBtn;
    /**
     * Progress indicator in the bottom bar, shown while data for the area is being prepared and
     * faded out by togglePlayButton and showBottomBarMessage.
     */
    private ProgressBar                             refreshIcon;
    /**
     * Helper of the most recent request. Each request method replaces it, and taskCompletionResult
     * reads the reply through this field, so it refers to whichever request was started last.
     */
    private WebServiceHelper                        webServiceHelper;
    /**
     * Every helper created is added here so that resetData can cancel all outstanding requests
     * when the area changes or a full refresh starts.
     */
    private ArrayList<WebServiceHelper>             webserviceHelperPool;
    /**
     * Last reply read from webServiceHelper; it keeps the previous reply when the current helper
     * has none yet.
     */
    private it.csp.temporalert.Result               webServiceResult;
    /**
     * History and forecast JSON copied from the latest list or merged reply before they are loaded
     * into the archive.
     */
    private JSONObject                              forecast, history;
    /**
     * Position in cellsToDownload of the cell whose polygon is being requested. It is reset to 0
     * before each list and advanced by one after each polygon reply, which drives the
     * one-request-at-a-time polygon chain.
     */
    private int                                     polygonIndex;
    /**
     * Together with requestTime this is the instant the map shows: an observed (history) or a
     * forecast cell type. setTimeSelector and updateRequestAndLabelTime set it.
     */
    private int                                     requestType;
    /**
     * Minutes from the last observation for the shown instant. updateRequestAndLabelTime
     * multiplies it by 60000 to shift the date label, so 45 becomes 2,700,000 ms.
     */
    private int                                     requestTime;
    /**
     * Measured size of the map view in pixels, filled in onMapLoaded; moveMapToArea does nothing
     * while either value is still 0.
     */
    private int                                     mapHeight, mapWidth;
    /**
     * Holds the cell lists and their built polygons for each type and time. It is replaced with an
     * empty archive by resetData, when the first area is chosen and when saved state is restored.
     */
    private CellsArchive                            cellArchive;
    private GoogleMap                               mMap;
    private ActionBar                               actionBar;
    /**
     * Index of the area to select in the action-bar dropdown; -1 means not chosen yet. Every use
     * checks it against the spinner's item count before selecting.
     */
    private int                                     actionBarIndex = -1;
    private Handler                                 autoRefreshHandler;
    private Runnable                                autoRefreshRunnable;
    /**
     * Queue of cells whose polygons are being built or requested. taskCompletionResult and the
     * polygon methods replace or drain it, so its contents depend on the request in progress.
     */
    ArrayList<Cell>                                 cellsToDownload = new ArrayList<Cell>();
    /**
     * Collects every drawn polygon vertex plus the area centre. It is recreated at the start of
     * each updateDataOnTheMap so that points from earlier drawings are dropped.
     */
    private LatLngBounds.Builder                    boundsBuilder;
    /**
     * Set after returning from the locations manager or from an area edit.
     * onNavigationItemSelected consumes it when the same area is selected again, and then reloads
     * the cell list instead of only redrawing.
     */
    private boolean                                 areaModified;
    private AreasAdapter                            mAdapter;
    public Area                                     currentArea;
    RelativeLayout                                  legendContainer;
    /**
     * Set while a legend slide animation runs, so toggleLegend ignores further taps until that
     * slide ends.
     */
    boolean                                         animatingLegend = false;
    private boolean                                 playBtnPressed = false;
    /**
     * When true, the next camera change counts as programmatic: onCameraChange clears the flag
     * instead of showing the recenter button. It starts true so the first automatic camera move is
     * absorbed.
     */
    private boolean                                 resettingView = true;
    /**
     * Recenter button. Its visibility records that the user has moved the camera, and fixZoom
     * reads it to choose between panning and fitting the area.
     */
    private ImageButton                             centerOnAreaBTN;
    /**
     * Time of the latest observation reported by the server. The date label is derived from it by
     * subtracting (history) or adding (forecast) requestTime minutes; null clears the label.
     */
    private Date                                    lastDateTimeObserved;
    /**
     * Set when the requested instant has no polygons yet and no list load was asked for. When the
     * current polygon list finishes, taskCompletionResult fetches and draws the requested
     * instant's list and clears the flag.
     */
    private boolean                                 downloadRequestedCells;
    /**
     * Holds -1 unless the activity was opened from a notification. Then it holds the area index
     * stored before the notification switched areas; onBackPressed writes it back, and while it is
     * set onPause does not overwrite the stored selection.
     */
    private int                                     preNotificationSelectedArea = -1;
    /**
     * The menu's first item, assigned in onCreateOptionsMenu. taskCompletionResult shows or hides
     * it while data loads, so it relies on the menu having been created.
     */
    private MenuItem                                updateIcon;
    /**
     * Ground overlay currently on the map, if any. It is removed before a new one is added and
     * whenever the overlay is switched off.
     */
    GroundOverlay                                   radarOverlay = null;
    /**
     * Static flag. showRadarOverlay flips it each time it reaches a map, and it is reset to false
     * wherever the overlay is removed.
     */
    private static boolean                          radar_overlay_visible = false;
    /**
     * Static, so it survives activity recreation within the same process: the 'notifications not
     * enabled' check in onResume runs only once per process.
     */
    private static boolean                          justStarted = true;
    /**
     * Marker at the area centre, added again on every redraw because mMap.clear removes it.
     */
    Marker                                          mMarker;
    /**
     * Area radius circle. Depending on the setting it is drawn on every redraw or on a marker tap;
     * it is kept so it can be removed later.
     */
    Circle                                          mCircle;
    /**
     * Offline icon, which the connectivity receiver shows and hides.
     */
    ImageButton                                     networkStatusIcon;
    /**
     * The device's Settings.Secure.ANDROID_ID. It is sent with the backend register and unregister
     * calls and placed in the support email body.
     */
    private String                                  android_device_uuid;

    // ToDo: spostare questi file in SharedPrefernce
    GoogleCloudMessaging                            gcm;
    /**
     * Current GCM registration ID. onCreate reads it from preferences (empty when missing or
     * stored for another app version), and registerInBackground replaces it.
     */
    String                                          gcmRegId;

    /**
     * Asynchronous HTTP client that downloads the radar overlay image.
     */
    AsyncHttpClient                                 httpClient;

    /* Gestione notifiche */
    private BroadcastReceiver                       mMessageReceiver;
    /**
     * Area index passed back in the launching intent under selected_navigation_item, or -1.
     * restoreInstanceState uses it when there is no saved state and no notified area.
     */
    int                                             newAreaSelectRequested;
    /**
     * Application context, assigned in onCreate before any receiver is registered. Receivers are
     * registered and unregistered on this same object, so both calls match.
     */
    Context                                         context;
    /**
     * Centre of the area that raised the notification. With notifiedAreaRadius it is matched
     * against the stored areas by exact equality in getNavigationItem.
     */
    double                                          notifiedAreaLat;
    double                                          notifiedAreaLng;
    /**
     * Radius of the notified area, or -1 when the activity was not opened from a notification; a
     * value above 0 makes restoreInstanceState switch to that area.
     */
    int                                             notifiedAreaRadius;
    /**
     * Event time in epoch milliseconds, or -1 when the intent has none.
     */
    long                                            notifiedEventDate;
    int                                             notifiedEventType;

    /* Animazione */
    Animation                                       scaleUp, scaleDown;

    /* Connection error */
    private BroadcastReceiver                       mConnectionChangedReceiver = new BroadcastReceiver() {

        // Registered in onResume and unregistered in onPause. On each connectivity change it shows
        // the no-network icon when there is no active network and hides it otherwise, then
        // requests a silent update, which updateData throttles by lastUpdate.
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only a null active network counts as offline here; any non-null network info, even
            // one not yet connected, counts as online.
            if (connectivityManager.getActiveNetworkInfo()==null) {

                // The view changes are posted to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        networkStatusIcon.setVisibility(View.VISIBLE);
                        updateData(true);
                    }
                });

            } else {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        networkStatusIcon.setVisibility(View.GONE);
                        updateData(true);
                    }
                });
            }

        }

    };
    /**
     * Built in onResume for CONNECTIVITY_CHANGE each time the receiver is registered.
     */
    IntentFilter                                    connectionChangedFilter;

    /**
     * Builds the UI and its listeners, reads the notification extras, restores the area selection
     * and checks GCM. The first data load comes later, through onResume and the dropdown callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before the content view is set, so this call
        // precedes super.onCreate and setContentView. It enables the indeterminate progress that
        // setProgressBarIndeterminateVisibility toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        // Anchored at the top centre, 180 px down, so messages stay clear of the bottom time
        // selector.
        mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 180);

        android_device_uuid = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d("StormTest.Tag.Debug", "Device UUID: " + android_device_uuid);

        // Both legend texts are justified-text views, set here to left alignment with a line
        // spacing of 2.
        JustifiedTextView legend_1 = (JustifiedTextView) findViewById(R.id.legend_text1);
        legend_1.setAlignment(Paint.Align.LEFT);
        legend_1.setLineSpacing(2);
        JustifiedTextView legend_2 = (JustifiedTextView) findViewById(R.id.legend_text2);
        legend_2.setAlignment(Paint.Align.LEFT);
        legend_2.setLineSpacing(2);

        httpClient = new AsyncHttpClient();

        // Only taskCompletionResult posts this runnable. It checks the frequency when it runs, so
        // a frequency of 0 makes the pending run do nothing, and no further run is scheduled until
        // another reply arrives.
        autoRefreshHandler = new Handler();
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (mSharedPrefsHelper.getAutoUpdateDataFrequency() > 0) {
                    Log.d("StormTest.Tag.Debug", "Auto refreshing data...");
                    updateData(true);
                } else {
                    Log.d("StormTest.Tag.Debug", "NOT Auto refreshing data... (option disabled by user)");
                }
            }
        };

        // With readAgain false, the XML defaults are written only for keys that have never been
        // set, so the user's choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        actionBar = getSupportActionBar();
        // Setup the action bar to show a dropdown in the place of a title.
        actionBar.setElevation(8);

        // Nasconde il titolo e imposta la ActionBar in modalità lista a tendina
        actionBar.setDisplayShowTitleEnabled(false);
        // List navigation turns the action bar into the area dropdown, whose choices arrive in
        // onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        actionBar.getThemedContext();
        mAdapter = new AreasAdapter(actionBar.getThemedContext(),true, null);

        // The archive stays empty until the first area is selected or saved state is restored.
        cellArchive  = new CellsArchive(this);

        timeSelector = (ComboSeekBar) findViewById(R.id.time_selector);

        timeSelector.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // This activity receives the selector's progress and touch start/stop events, which switch
        // instants and stop the animation.
        timeSelector.setOnSeekBarChangeListener(this);
        playBtn = (ActionButton) findViewById(R.id.play_button);
        refreshIcon = (ProgressBar) findViewById(R.id.refresh_icon);

        // Clicking play toggles the animation. The touch listener set later returns false, so
        // clicks still reach this listener.
        playBtn.setOnClickListener(animationToggle);

        // Animation
        scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up_20percent);
        scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down_20percent);

        SpinnerAdapter mAreaSpinnerAdapter = mAdapter.getSpinnerAreasAdapter();
        // The spinner adapter built from mAdapter supplies the dropdown items.
        actionBar.setListNavigationCallbacks(mAreaSpinnerAdapter, this);

        mSharedPrefsHelper = new SharedPreferencesHelper(this);
        timeValuesHelper = new TimeValuesHelper(this);
        // Helpers are added here as requests start; resetData cancels and empties the list.
        webserviceHelperPool = new ArrayList<WebServiceHelper>();

        legendContainer = (RelativeLayout) findViewById(R.id.legend_container);
        legendContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });

        // On a fresh instance the field still holds -1 here, so it becomes 0; the range checks
        // also catch any other out-of-range value.
        if (actionBarIndex<0 || actionBarIndex > actionBar.getNavigationItemCount() ||
                mAdapter!=null && actionBarIndex > mAdapter.getCount()) {
            actionBarIndex = 0;
        }

        // TODO: trasformare questi due TextView in un unico TextView che possa essere cliccato per nascondere il testo "DEMO MODE"
        final TextView demoLabelLeft = (TextView) findViewById(R.id.demo_label_left);
        final TextView demoLabelRight = (TextView) findViewById(R.id.demo_label_right);
        // The demo labels follow the stored demo flag. A long press on the left label hides both
        // for this screen only, without changing the setting.
        if (mSharedPrefsHelper.getDemoMode()) {
            demoLabelLeft.setVisibility(View.VISIBLE);
            demoLabelRight.setVisibility(View.VISIBLE);
        } else {
            demoLabelLeft.setVisibility(View.GONE);
            demoLabelRight.setVisibility(View.GONE);
        }
        demoLabelLeft.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextView demoLabelLeft = (TextView) findViewById(R.id.demo_label_left);
                TextView demoLabelRight = (TextView) findViewById(R.id.demo_label_right);
                demoLabelLeft.setVisibility(View.GONE);
                demoLabelRight.setVisibility(View.GONE);
                return true;
            }
        });

        // Pulsante per ricentrare la mappa sull'area selezionata
        centerOnAreaBTN = (ImageButton) findViewById(R.id.location_btn);
        // Recentering animates the camera to the area, fades the button out and sets
        // resettingView, so the camera change caused by this animation does not show the button
        // again.
        centerOnAreaBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveMapToArea(true);
                if (centerOnAreaBTN.getVisibility()==View.VISIBLE) {
                    centerOnAreaBTN.startAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.fade_out_delayed));
                }
                centerOnAreaBTN.setVisibility(View.INVISIBLE);
                resettingView = true;
            }
        });

        // Receives the app-wide update broadcast registered below. A non-empty broadcastMsg opens
        // AlertDialogActivity with the event extras copied over, and on every broadcast the GCM
        // registration is resynced.
        mMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                /** Il messaggio viene visualizzato solo se è stato definito! */
                String message = intent.getStringExtra("broadcastMsg");
                if (message!=null && !message.isEmpty()) {
                    // It starts from the receiver's context rather than from an Activity, so
                    // FLAG_ACTIVITY_NEW_TASK is added below.
                    Intent i = new Intent(context, AlertDialogActivity.class);

                    // Area che ha generato la notifica
                    i.putExtra("lat", intent.getDoubleExtra("lat", 0.00));
                    i.putExtra("lng", intent.getDoubleExtra("lng", 0.00));
                    i.putExtra("rad", intent.getIntExtra("rad", -1));
                    i.putExtra("eventDate", intent.getLongExtra("eventDate", -1));
                    i.putExtra("eventLevel", intent.getIntExtra("eventLevel", -1));
                    i.putExtra("eventDetails", intent.getStringExtra("eventDetails"));
                    i.putExtra("broadcastMsg", intent.getStringExtra("broadcastMsg"));
                    i.putExtra("eventType", intent.getIntExtra("eventType", -1));
                    i.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", -1));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                // Resyncs the registration whether or not a message was shown.
                updateNotificationsStatus();
            }

        };

        // Because this starts at now, updateData calls within the minimum interval after creation
        // do nothing. The first load comes from paths that call updateDataOnTheMap directly, such
        // as onNavigationItemSelected.
        lastUpdate = System.currentTimeMillis();

        Intent intent = getIntent();

        // Area che ha generato la notifica
        notifiedAreaLat = intent.getDoubleExtra("lat", 0.00);
        // Without a notification these extras fall back to 0.0 or -1, and a radius of -1 leaves
        // the normal area selection in place.
        notifiedAreaLng = intent.getDoubleExtra("lng", 0.00);
        notifiedAreaRadius = intent.getIntExtra("rad", -1);
        notifiedEventDate = intent.getLongExtra("eventDate", -1);
        notifiedEventType = intent.getIntExtra("eventType", -1);
        /* Cancello la notifica dalla status bar */
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the tapped notification from the status bar, using the ID carried in the same
        // intent.
        manager.cancel(intent.getIntExtra("NOTIFICATION_ID", -1));

        /* Mostro il messaggio ricevuto, oppure avviso se la notifica è vecchia */
        Date notifiedEventDate = new Date(intent.getLongExtra("eventDate", new Date().getTime()));
        // A missing eventDate extra falls back to now, so the age checked below is near 0 and no
        // stale warning appears.
        SimpleDateFormat dateSdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
        // A message-type event shows its text and reception time in a dialog that tapping outside
        // does not close.
        if (notifiedEventType == EventLog.EVENT_TYPE_MESSAGGIO) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(Html.fromHtml(
                    intent.getStringExtra("broadcastMsg")
                    + "<br><br><em><small>"
                    + "<font color=\"#000088\">"
                    + "Messaggio ricevuto il: "
                    + dateSdf.format(notifiedEventDate) + " " + timeSdf.format(notifiedEventDate)
                    + "</font>"
                    + "</small></em>"
            ));
            builder.setCancelable(true);
            builder.setIcon(R.drawable.storm_alert_pastel_cyan_blue_72);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();

        } else {

            // Other events older than 1,800,000 ms (30 minutes) get a warning with the event's
            // date and time put into the template. An event from 10 minutes ago shows nothing.
            if (new Date().getTime() - notifiedEventDate.getTime() > 1800000L) {
                String msg = getString(R.string.notification_old)
                        .replaceAll("%%DATE%%", dateSdf.format(notifiedEventDate))
                        .replaceAll("%%TIME%%", timeSdf.format(notifiedEventDate));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(Html.fromHtml(
                        msg
                                + "<br><br><em>"
                                + "Messaggio ricevuto il: " + dateSdf.format(notifiedEventDate) + " " + timeSdf.format(notifiedEventDate)
                                + "</em>"
                ));
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        }

        // Caso in cui "torno indietro" [BACK] da un'altra activity
        newAreaSelectRequested = intent.getIntExtra("selected_navigation_item", -1);

        // Runs after newAreaSelectRequested and the notified area fields are read, because
        // restoreInstanceState uses them to pick the area.
        restoreInstanceState(savedInstanceState);

        // Registrazione GCM
        context = getApplicationContext();
        // Registered on the application context, matching the unregister in onDestroy.
        context.registerReceiver(mMessageReceiver, new IntentFilter("it.csp.temporalert.UpdateNotifications"));

        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // Runs only when Play Services is present; otherwise checkPlayServices shows a fix
            // dialog or finishes the activity.
            gcm = GoogleCloudMessaging.getInstance(this);
            gcmRegId = getRegistrationId(context);

            // L'update della registrazione è pendente (ad es. perché il server non risponde), lo azzero e riprovo
            if (mSharedPrefsHelper.getGcmRegistrationUpdatePending() || gcmRegId.isEmpty()) {

                // A pending flag left by an earlier failure, or a missing registration ID,
                // triggers a fresh sync. The flag is cleared first, and the background code sets
                // it again if this attempt also fails.
                mSharedPrefsHelper.setGcmRegistrationUpdatePending(false);
                updateNotificationsStatus();

            } else {
                Log.d("StormTest.Tag.Debug", "Current GCM client ID: " + gcmRegId + "\n");
            }
        } else {
            Log.i("StormTest.Tag.Debug", "No valid Google Play Services APK found.");
        }

        // Tracks whether the play button is being held. Returning false leaves the event to the
        // button's own handling, so the click listener still fires.
        playBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, android.view.MotionEvent event) {

                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    playBtnPressed = true;
                    break;

                case MotionEvent.ACTION_UP:
                    playBtnPressed = false;
                    break;
                }

                return false;
            }
        });


        // Tapping the radar animation card or its container fades the panel out; the radar_anim
        // menu item opens it.
        final CardView radar_cv = (CardView) this.findViewById(R.id.radar_anim_card_view);
        radar_cv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RelativeLayout radar_rl = (RelativeLayout) findViewById(R.id.radar_anim_container);
                radar_rl.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                radar_rl.setVisibility(View.INVISIBLE);
            }
        });

        RelativeLayout radar_rl = (RelativeLayout) this.findViewById(R.id.radar_anim_container);
        radar_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                v.setVisibility(View.INVISIBLE);
            }
        });

        /** Connection check */
        networkStatusIcon = (ImageButton) this.findViewById(R.id.no_network_btn);
        // The no-network icon explains the problem. Confirming also turns the radar overlay
        // preference off, resets its button and legend, and redraws with a reset time selector but
        // no new cell load.
        networkStatusIcon.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);

                dlgAlert.setTitle("Errore di connessione");
                dlgAlert.setMessage("Connessione di rete non disponibile.\nVerificare le impostazioni di sistema.");
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (mSharedPrefsHelper.getShowRadarOverlay()) {
                                toggleRadarOverlayLegend();
                                checkRadarOverlayMapButton(false);
                            }
                            mSharedPrefsHelper.setShowRadarOverlay(false);
                            updateDataOnTheMap(false, false, true, true);
                        }
                    });

                dlgAlert.setCancelable(true);
                dlgAlert.create();
                dlgAlert.show();
            }

        });

        // Radar_anim
        WebView radar_anim_wv = (WebView) findViewById(R.id.radar_anim_wv);
        // Pinch zoom is enabled without on-screen zoom buttons.
        radar_anim_wv.getSettings().setBuiltInZoomControls(true);
        radar_anim_wv.getSettings().setSupportZoom(true);
        radar_anim_wv.getSettings().setDisplayZoomControls(false);
        // Consuming the long press keeps the WebView's own long-press handling from running.
        radar_anim_wv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The icon starts out matching the stored overlay setting.
        checkRadarOverlayMapButton(mSharedPrefsHelper.getShowRadarOverlay());
        // Il pulsante radar attiva/disattiva l'overlay radar sulla mappa
        ImageButton radar_overlay_map_btn = (ImageButton) this.findViewById(R.id.radar_overlay_map_btn);
        // Toggles the radar overlay. A running animation is stopped first, and switching on moves
        // the selector to 'now', where updateDataOnTheMap draws the overlay. The preference is
        // flipped before the redraw because updateDataOnTheMap reads it to add or remove the
        // image.
        radar_overlay_map_btn.setOnClickListener(
        new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (animation) {
                    playBtn = (ActionButton) findViewById(R.id.play_button);
                    stopAnimation();
                }
                // Attivando l'overlay radar riporto il selettore del tempo su "adesso"
                if (!mSharedPrefsHelper.getShowRadarOverlay()) {
                    timeSelector.setProgress(Constants.TIME_00_MINUTES_HISTORY_INDEX);
                }
                mSharedPrefsHelper.setShowRadarOverlay(!mSharedPrefsHelper.getShowRadarOverlay());
                // With _ignoreAnim true this redraw does not advance an animation.
                updateDataOnTheMap(false, false, true, true);
                checkRadarOverlayMapButton(mSharedPrefsHelper.getShowRadarOverlay());
                toggleRadarOverlayLegend();
            }
        });

        // Con un click prolungato sul pulsante radar si sceglie il tipo di overlay radar
        radar_overlay_map_btn.setOnLongClickListener(
        new View.OnLongClickListener() {

            // A long press opens a single-choice list of overlay types. The three resource arrays
            // are read by the same index, so they must have equal length. Confirming stores the
            // chosen value and clears the image cache, so the next draw downloads that type.
            @Override
            public boolean onLongClick(View v) {

                String[] radar_types                    = context.getResources().getStringArray(R.array.radar_type);
                final String[] radar_type_values        = context.getResources().getStringArray(R.array.radar_type_values);
                String[] radar_type_descriptions        = context.getResources().getStringArray(R.array.radar_type_description);

                ArrayList<RadarType> radarTypes         = new ArrayList<>();
                for (int i = 0; i < radar_types.length; i++) {
                    RadarType r = new RadarType();
                    r.setName(radar_types[i]);
                    r.setDescription(radar_type_descriptions[i]);
                    r.setValue(radar_type_values[i]);
                    // Marks the entry whose value equals the stored type.
                    r.setSelected(mSharedPrefsHelper.getRadarOverlayType().equals(radar_type_values[i]));
                    radarTypes.add(r);
                }

                AlertDialog.Builder builder;
                // From Lollipop on, a custom dialog style is applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogStyle);
                } else {
                    builder = new AlertDialog.Builder(MainActivity.this);
                }
                LayoutInflater inflater = getLayoutInflater();
                int selectedIndex = Arrays.asList(radar_type_values).indexOf(mSharedPrefsHelper.getRadarOverlayType());
                // A one-element array lets the anonymous click listener change the chosen index,
                // because captured locals must be final.
                final int[] mSelectedIndex = {selectedIndex};
                View view = inflater.inflate(R.layout.list_radar_type_selection, null);
                ListView lv = view.findViewById(R.id.radar_types_list);
                RadarTypeDialogAdapter radarTypeAdapter = new RadarTypeDialogAdapter(MainActivity.this, radarTypes);
                lv.setAdapter(radarTypeAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mSelectedIndex[0] = position;
                        ((RadarTypeDialogAdapter)parent.getAdapter()).selectItem(position);
                    }
                });

                builder.setView(view)
                .setTitle(R.string.radar_overlay_type_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Stores the value at the last clicked position; if nothing was clicked,
                        // the index found for the stored type is used.
                        mSharedPrefsHelper.setRadarOverlayType(radar_type_values[mSelectedIndex[0]]);
                        RadarOverlayCache.instance().clear();
                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                builder.create().show();

                return true;
            }
        });
    }

    /**
     * Delegates to the same restore logic that onCreate uses.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreInstanceState(savedInstanceState);
    }

    /**
     * Chooses the area to show, in priority order: values from a saved Bundle, the area from a
     * notification, an index passed back by another activity, then the last area stored in
     * preferences. The non-Bundle paths select a dropdown item only when the adapter is non-empty
     * and the index is within its count.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {

        SpinnerAdapter mAreaSpinnerAdapter = mAdapter.getSpinnerAreasAdapter();

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("selected_navigation_item")) {

                getSupportActionBar().setSelectedNavigationItem(
                        savedInstanceState.getInt("selected_navigation_item"));
            }
            if (savedInstanceState.containsKey("current_area")) {
                // Restoring currentArea lets onNavigationItemSelected compare area IDs instead of
                // treating the selection as the first one.
                this.currentArea = savedInstanceState.getParcelable("current_area");
            }
            if (savedInstanceState.containsKey("current_area_polygon_list")) {

                // The saved flat list of cells is split back into the archive's per-instant lists,
                // so polygons already downloaded need not be fetched again.
                ArrayList<Cell> totalCellsList =
                        savedInstanceState.getParcelableArrayList("current_area_polygon_list");
                this.cellArchive = new CellsArchive(this);
                this.cellArchive.setCellsListsFromTotalList(totalCellsList);
            }
        } else if (notifiedAreaRadius > 0) {

            Log.d("StormTest.Tag.Debug", "[restoreInstanceState] notifiedRadius > 0");

            // Memorizzo l'area selezionata prima dell'apertura da notifica
            if (preNotificationSelectedArea==-1) {
                // Saved only once, so a later notification does not overwrite the area chosen
                // before the first one.
                preNotificationSelectedArea = mSharedPrefsHelper.getLastSelectedArea();
            }

            // When no stored area matches, this returns the number of stored areas.
            actionBarIndex = getNavigationItem(notifiedAreaLat, notifiedAreaLng, notifiedAreaRadius);
            Log.d("StormTest.Tag.Debug", "notifica ricevute: imposto all'elemento " + actionBarIndex);

            if (mAreaSpinnerAdapter.getCount()>0 && actionBarIndex < mAreaSpinnerAdapter.getCount()) {
                getSupportActionBar().setSelectedNavigationItem(actionBarIndex);
            }
        } else if (newAreaSelectRequested >= 0) {

            actionBarIndex = newAreaSelectRequested;
            if (mAreaSpinnerAdapter.getCount()>0 && actionBarIndex < mAreaSpinnerAdapter.getCount()) {
                getSupportActionBar().setSelectedNavigationItem(actionBarIndex);
            }
        } else {

            actionBarIndex = mSharedPrefsHelper.getLastSelectedArea();

            if (mAreaSpinnerAdapter.getCount()>0 && actionBarIndex < mAreaSpinnerAdapter.getCount()) {
                getSupportActionBar().setSelectedNavigationItem(actionBarIndex);
            }
        }
    }

    /**
     * Linear search for the first stored area whose latitude, longitude and radius are exactly
     * equal to the arguments. Doubles are compared exactly, so a coordinate that differs in any
     * digit does not match. With three areas and no match the result is 3.
     */
    public int getNavigationItem(double _lat, double _lng, int _rad) {

        int i = 0;
        while ( i<mAdapter._areas.size() &&
                (mAdapter._areas.get(i).getLatitude() != _lat ||
                mAdapter._areas.get(i).getLongitude() != _lng ||
                mAdapter._areas.get(i).getRadius() != _rad) ) {
            i++;
        }

        return i;
    }

    /**
     * Saves the dropdown position, the current area and, when any exist, all cells with their
     * polygons, which restoreInstanceState reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize the current dropdown position.
        outState.putInt("selected_navigation_item",
                getSupportActionBar().getSelectedNavigationIndex());
        // Keeps the field in step with the position just saved.
        this.actionBarIndex = getSupportActionBar().getSelectedNavigationIndex();

        if (this.currentArea != null) {
            outState.putParcelable("current_area", this.currentArea);
        }
        ArrayList<Cell> totalCellsList = cellArchive.getTotalCellsList();
        if (!totalCellsList.isEmpty()) {
            outState.putParcelableArrayList("current_area_polygon_list", totalCellsList);
        }
    }

    /**
     * Stores the selected area unless the activity was opened from a notification, so a switch
     * made by a notification is not remembered as the user's choice. It then stops the animation,
     * turns off the location layer and unregisters the connectivity receiver registered in
     * onResume.
     */
    @Override
    protected void onPause() {

        Log.d("StormTest.Tag.Debug", "onPause");
        if (this.preNotificationSelectedArea == -1) {
            this.actionBarIndex = getSupportActionBar().getSelectedNavigationIndex();
            mSharedPrefsHelper.setLastSelectedArea(this.actionBarIndex);
        }

        stopAnimation();
        activityVisible = false;
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
        context.unregisterReceiver(mConnectionChangedReceiver);
        super.onPause();
    }

    /**
     * Unregisters the update receiver from onCreate and removes any pending auto-refresh, so the
     * runnable cannot run after destruction.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        context.unregisterReceiver(mMessageReceiver);
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
    }

    /**
     * Back first writes the pre-notification area into preferences, then closes the radar
     * animation panel or the legend, and runs the default back handling only when neither was
     * open. The panel is hidden before the legend is tested, so one press can close both.
     */
    @Override
    public void onBackPressed() {

        if (preNotificationSelectedArea != -1) {
            Log.d("StormTest.Tag.Debug", "Restoring previous area");
            mSharedPrefsHelper.setLastSelectedArea(preNotificationSelectedArea);
        }

        boolean propagateBackPressed = true;

        RelativeLayout radar_rl = (RelativeLayout) findViewById(R.id.radar_anim_container);
        if (radar_rl.getVisibility() == View.VISIBLE) {
            radar_rl.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
            radar_rl.setVisibility(View.INVISIBLE);
            propagateBackPressed = false;
        }
        if (legendContainer.isShown() && radar_rl.getVisibility() != View.VISIBLE) {
            toggleLegend();
            propagateBackPressed = false;
        }
        if (propagateBackPressed) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Menu state follows the preferences: the demo check mark, and the events-log and demo items
     * only when advanced settings are visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.demo_mode).setChecked(mSharedPrefsHelper.getDemoMode());
        menu.findItem(R.id.events_log).setVisible(mSharedPrefsHelper.getAdvancedSettingsVisible());
        menu.findItem(R.id.demo_mode).setVisible(mSharedPrefsHelper.getAdvancedSettingsVisible());
        menu.findItem(R.id.radar_anim).setVisible(true);

        // Pulisco il Toast se è ancora visualizzato
        mToast.cancel();
        Log.d("StormTest.Tag.Debug", "Toast canceled");

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Before Honeycomb the first two items get their icons here, which relies on refresh and
        // legend being the first and second entries of the menu resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Resources res = getResources();
            menu.getItem(0).setIcon(ResourcesCompat.getDrawable(res, R.drawable.ic_action_refresh, null));
            menu.getItem(1).setIcon(ResourcesCompat.getDrawable(res, R.drawable.ic_action_legend, null));
        }

        // taskCompletionResult shows and hides this item, so refresh has to stay first in the menu
        // resource.
        updateIcon = menu.getItem(0);  // Action 'Refresh'

        return true;
    }

    /**
     * Known items return true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {

        // A manual refresh is not silent, so a throttled call shows the 'already up to date'
        // toast.
        case R.id.action_update:
            updateData(false);
            handled = true;
            break;

        case R.id.action_legend:
            toggleLegend();
            handled = true;
            break;

        case R.id.action_settings:

            Intent intent = new Intent(this, SettingsActivity.class);
            // startActivityForResult returns at once, so the notification reset, the resync and
            // the optional refresh below run as the settings screen opens, not after it closes;
            // onActivityResult resyncs again on return.
            startActivityForResult(intent, Constants.SETTINGS_REQUEST);

            // Se la Activity delle impostazioni è stata chiusa con "Indietro"
            // verranno comunque resettati i criteri di filtraggio delle notifiche
            mSharedPrefsHelper.setLastNotificationTimestamp(0L); // Mi assicuro l'invio di una nuova notifica
            mSharedPrefsHelper.setLastNotificationLevel(0); // Mi assicuro l'invio di una nuova notifica
            updateNotificationsStatus();

            // Se l'aggiornamento automatico è attivo i dati vengono richiesti subito al server
            if (mSharedPrefsHelper.getAutoUpdateDataFrequency() > 0) {
                Log.d("StormTest.Tag.Debug", "Updating data...");
                updateData(true);
            } else {
                Log.d("StormTest.Tag.Debug", "NOT Updating data... (option disabled by user)");
            }
            // Resetto la cache delle immagini radar
            RadarOverlayCache.instance().clear();

            handled = true;
            break;

        case R.id.location_manager:
            // The locations manager's result codes are handled in onActivityResult.
            Intent locationsManagerIntent = new Intent(this, LocationsManagerActivity.class);
            startActivityForResult(locationsManagerIntent, Constants.LOCATIONS_MANAGER_REQUEST);
            Log.d("StormTest.Tag.Debug", "returned from LocationManager: ");

            handled = true;
            break;

        case R.id.events_log:

            Intent eventLogIntent = new Intent(getApplicationContext(), EventLogActivity.class);
            startActivity(eventLogIntent);

            handled = true;
            break;

        case R.id.radar_anim:

            final RelativeLayout radar_rl = (RelativeLayout) findViewById(R.id.radar_anim_container);

            // The panel's bottom padding equals the height of the time selector bar, so the
            // animation ends above the bar.
            radar_rl.setPadding(0, 0, 0, findViewById(R.id.time_selector_view).getHeight());
            radar_rl.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fab_scale_up));
            radar_rl.setVisibility(View.VISIBLE);

            WebView radar_wv = (WebView) findViewById(R.id.radar_anim_wv);

            // Loads the bundled animation page at 50% scale; once the page has finished loading
            // the initial scale becomes 99%.
            radar_wv.setInitialScale(50);
            radar_wv.scrollTo(0, 0);
            radar_wv.loadUrl("file:///android_asset/radar_anim.html");
            radar_wv.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    view.setInitialScale(99);
                }
            });

            handled = true;
            break;

        case R.id.demo_mode:

            // Flips the stored demo flag and the check mark. lastUpdate is zeroed so that
            // updateData refetches at once, and notification filtering is reset as on the settings
            // path.
            item.setChecked(!mSharedPrefsHelper.getDemoMode());
            mSharedPrefsHelper.setDemoMode(!mSharedPrefsHelper.getDemoMode());
            lastUpdate = 0;
            stopAnimation();
            updateData(false);

            final TextView demoLabelLeft = (TextView) findViewById(R.id.demo_label_left);
            final TextView demoLabelRight = (TextView) findViewById(R.id.demo_label_right);
            if (mSharedPrefsHelper.getDemoMode()) {
                demoLabelLeft.setVisibility(View.VISIBLE);
                demoLabelRight.setVisibility(View.VISIBLE);
            } else {
                demoLabelLeft.setVisibility(View.GONE);
                demoLabelRight.setVisibility(View.GONE);
            }

            mSharedPrefsHelper.setLastNotificationTimestamp(0L); // Mi assicuro l'invio di una nuova notifica
            mSharedPrefsHelper.setLastNotificationLevel(0); // Mi assicuro l'invio di una nuova notifica

            handled = true;
            break;

        case R.id.tutorial:

            Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
            helpIntent.putExtra("pageIndex",0);
            startActivityForResult(helpIntent, Constants.TUTORIAL_REQUEST);

            handled = true;
            break;

        case R.id.contactUs:

            // Opens an email chooser prefilled with the device ID, then finishes this activity.
            Intent sendEmailReport = new Intent(Intent.ACTION_VIEW);
            sendEmailReport.setData(Uri.parse("mailto:support@helpdesk.example"));
            sendEmailReport.putExtra(android.content.Intent.EXTRA_EMAIL, "support@helpdesk.example");
            sendEmailReport.putExtra(android.content.Intent.EXTRA_SUBJECT, "[TemporALERT] Segnalazione anomalia");
            sendEmailReport.putExtra(android.content.Intent.EXTRA_TEXT, "UUID del dispositivo: "
                    + android_device_uuid
                    + "\n\n[Inserire qui il proprio messaggio]\n");

            startActivity(Intent.createChooser(sendEmailReport, "Invia email..."));
            finish();

            handled = true;
            break;

        case R.id.about:
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * A dropdown position equal to mAdapter.getCount() lies past the last area and starts the
     * new-area wizard. A different area stops the animation, drops its data and reloads with a
     * camera move. The same area reloads the list only after an edit and is otherwise just
     * redrawn; with no current area yet, the chosen one is loaded from scratch.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {

        Log.d("StormTest.Tag.Debug", "selectedNavigationIndex: " + getSupportActionBar().getSelectedNavigationIndex());

        if (position==mAdapter.getCount()) {

            startNewAreaWizard();

        } else if (currentArea != null) {

            // Areas are compared by ID, not by position.
            if (currentArea.getId() != mAdapter.getItem(position).getId()) { // uno diverso

                Log.d("StormTest.Tag.Debug", "onNavigationItemSelected - id diverso");
                stopAnimation();
                currentArea = mAdapter.getItem(position);
                resetData();
                updateDataOnTheMap(true, true, true, false);
            } else {

                Log.d("StormTest.Tag.Debug", "onNavigationItemSelected - id uguale");
                if (areaModified) {

                    updateDataOnTheMap(true, false, true, false);
                    areaModified = false;

                } else {

                    updateDataOnTheMap(false, false, true, false);
                }
            }
        } else { // il primo giro

            currentArea = mAdapter.getItem(position);
            // Starts with an empty archive so that nothing left from a previous selection is
            // drawn.
            cellArchive  = new CellsArchive(this);

            updateDataOnTheMap(true, true, true, false);
        }

        return true;
    }

    /**
     * On first start it shows the terms, whose result decides whether the app continues, and
     * offers the tutorial. Otherwise it normalises settings, refreshes the areas, sets up the map
     * and requests a silent update. The connectivity receiver is registered on both paths,
     * matching the unregister in onPause.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (mSharedPrefsHelper.getFirstStart()) {

            // Al primo avvio vengono mostrate le condizioni d'uso
            Intent intent = new Intent(this, TermsOfUseActivity.class);
            // The result of FIRST_LAUNCH_REQUEST either clears the first-start flag or finishes
            // the activity in onActivityResult.
            startActivityForResult(intent, Constants.FIRST_LAUNCH_REQUEST);

            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle("Visualizzare la guida all'uso?");
            dlgAlert.setMessage("Si desidera visualizzare la guida utente per scoprire tutte le funzioni disponibili?");
            dlgAlert.setPositiveButton("SI",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Visualizzo l'activity con l'help dell'applicazione
                            Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                            startActivityForResult(helpIntent, Constants.TUTORIAL_REQUEST);
                        }
                    });
            dlgAlert.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            dlgAlert.setCancelable(true);
            dlgAlert.create();
            dlgAlert.show();



        } else {  // Not first start

            // Se il tipo di radar-overlay memorizzato non è valido lo reimposto come INSTANT
            if (!mSharedPrefsHelper.getRadarOverlayType().equals("pioggia_neve")
                    && !mSharedPrefsHelper.getRadarOverlayType().equals("ist")) {
                // Only the two values tested above are accepted; anything else is replaced with
                // 'ist'.
                mSharedPrefsHelper.setRadarOverlayType("ist");
            }

            // The keep-screen-on flag is set or cleared on every resume so that a changed setting
            // takes effect.
            if (mSharedPrefsHelper.getKeepDisplayOn()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Warns once per process, and only if the user has not turned the warning off, when
            // areas exist but none of them has notifications enabled.
            if (justStarted) {

                justStarted = false;
                if (!mSharedPrefsHelper.getNotificationNotEnabledWarnDisplayed() &&
                        mAdapter!=null &&
                        mAdapter._areas!=null &&
                        mAdapter._areas.size()>0
                ) {

                    // Counts the areas whose notification setting differs from NOTIFICATION_NO;
                    // the dialog appears only when the count is 0.
                    int notificationsEnabled = 0;
                    for (Area a: mAdapter._areas) {
                        if (a.getNotification() != Constants.NOTIFICATION_NO) {
                            notificationsEnabled++;
                        }
                    }
                    Log.d("StormTest.Tag.Debug", "Aree con notifica attiva: " + notificationsEnabled);
                    if (notificationsEnabled==0) {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                        final View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
                        final CheckBox dontShowAgain = checkboxLayout.findViewById(R.id.gotit);
                        dlgAlert.setView(checkboxLayout);
                        dlgAlert.setTitle("Notifiche non attive");
                        dlgAlert.setMessage(Html.fromHtml(getString(R.string.notifications_not_enabled_message)));
                        dlgAlert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // On either button the checkbox decides whether the warning can
                                // appear again.
                                mSharedPrefsHelper.setNotificationNotEnabledWarnDisplayed(dontShowAgain.isChecked());
                                dialog.cancel();
                                Intent intent = new Intent(context, LocationsManagerActivity.class);
                                startActivityForResult(intent, Constants.LOCATIONS_MANAGER_REQUEST);
                            }
                        });
                        dlgAlert.setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        mSharedPrefsHelper.setNotificationNotEnabledWarnDisplayed(dontShowAgain.isChecked());
                                    }
                                });
                        dlgAlert.setCancelable(true);
                        dlgAlert.create();
                        dlgAlert.show();
                    }
                }
            }

            // Reloads the areas from storage and rebuilds the dropdown; the stored index is
            // applied again only if it is still within range.
            mAdapter.updateAreas();
            mAdapter.notifyDataSetChanged();

            SpinnerAdapter mAreaSpinnerAdapter = mAdapter.getSpinnerAreasAdapter();
            getSupportActionBar().setListNavigationCallbacks(mAreaSpinnerAdapter, this);

            if (mAreaSpinnerAdapter.getCount()>0 &&
                    actionBarIndex < mAreaSpinnerAdapter.getCount()) {
                getSupportActionBar().setSelectedNavigationItem(actionBarIndex);
            }
            // The map is set up here, before updateData below, because updateDataOnTheMap clears
            // mMap as its first step.
            setUpMapIfNeeded();

            // With no areas the wizard opens; otherwise the rapid settings screen opens while its
            // flag is set, and onActivityResult clears that flag.
            if (mAdapter.getCount() == 0) {

                // Visualizzo il wizard per la configurazione della/e area/e di interesse
                Intent intent = new Intent(this, WizardActivity.class);
                startActivityForResult(intent, Constants.SET_NEW_LOCATION_REQUEST);
            } else if (mSharedPrefsHelper.getRapidSettings()) {

                // Visualizzo le impostazioni rapide
                Intent intent = new Intent(this, RapidSettingsActivity.class);
                startActivityForResult(intent, Constants.RAPID_SETTINGS_REQUEST);
            }
            activityVisible = true;

            // An enabled overlay gets its legend and green button back after the resume.
            if (mSharedPrefsHelper.getShowRadarOverlay()) {
                toggleRadarOverlayLegend();
                checkRadarOverlayMapButton(true);
            }
            // Silent, so nothing is shown when the refresh is throttled.
            updateData(true);
        }

        // Connection changes
        connectionChangedFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(mConnectionChangedReceiver, connectionChangedFilter);

    }

    /**
     * Applies the result of each child screen, keyed by the request code it was started with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case Constants.FIRST_LAUNCH_REQUEST: // Terms of use
                // Declining the terms closes this screen.
                if (resultCode == Activity.RESULT_OK) {
                    mSharedPrefsHelper.setFirstStart(false);
                } else {
                    finish();
                }
                break;

            case Constants.RAPID_SETTINGS_REQUEST:
                mSharedPrefsHelper.setRapidSettings(false);
                break;

            case Constants.SETTINGS_REQUEST: // Settings

                int mapType = mSharedPrefsHelper.getMapType();

                Log.d("StormTest.Tag.Debug", "map type: " + mapType);
                Log.d("StormTest.Tag.Debug", "new notification filter level: " + mSharedPrefsHelper.getNotificationFilter());

                // Return from Settings
                updateNotificationsStatus();
                break;

            case Constants.LOCATIONS_MANAGER_REQUEST: // Locations manager
                // RESULT_OK and code 3 both reload the list and point at its last item, and code 6
                // switches to the index in the result data. Any other code, RESULT_OK included
                // because it is neither 3 nor 6, resets an index beyond the area count to 0.
                if (resultCode == Activity.RESULT_OK) {
                    updateActionBarWithNewLocation();
                }

                if (resultCode == 3) {

                    updateActionBarWithNewLocation();

                } else if (resultCode == 6) { // switchToArea

                    int newPosition = data.getIntExtra("selected_navigation_item", -1);
                    if (newPosition>=0) {
                        this.actionBarIndex = newPosition;
                    }

                } else {

                    if (actionBarIndex>mAdapter.getCount()) {
                        actionBarIndex = 0;
                    }
                }

                // After the areas are refreshed, currentArea is taken from the dropdown's selected
                // position and the selector is reset. lastUpdate 0 lets the next updateData run at
                // once, and a full reload with a camera move follows.
                mAdapter.updateAreas();
                mAdapter.notifyDataSetChanged();
                this.currentArea  = mAdapter.getItem(getSupportActionBar().getSelectedNavigationIndex());
                setTimeSelector();

                areaModified = true;

                // Return from Locations Manager (reset della cache)
                updateNotificationsStatus();

                lastUpdate = 0; // Ignoro il time-out e vado a scaricare subito
                updateDataOnTheMap(true, true, true, false);
                break;
            case Constants.SET_NEW_LOCATION_REQUEST: // New area wizard
                // A confirmed wizard selects its new area as the last item; a cancelled one falls
                // back to the first area.
                if (resultCode == Activity.RESULT_OK) {
                    updateActionBarWithNewLocation();
                } else {
                    actionBarIndex = 0;
                }
                break;

            case Constants.TUTORIAL_REQUEST:
                // Return from Help Activity
                break;

            case Constants.LOCATION_MODIFY_REQUEST:
                // Same refresh as for the locations manager, but only when the edit was confirmed.
                if (resultCode == Activity.RESULT_OK) {

                    mAdapter.updateAreas();
                    mAdapter.notifyDataSetChanged();
                    this.currentArea  = mAdapter.getItem(getSupportActionBar().getSelectedNavigationIndex());
                    setTimeSelector();

                    areaModified = true;

                    // Reset della cache
                    updateNotificationsStatus();

                    lastUpdate = 0; // Ignoro il time-out e vado a scaricare subito
                    updateDataOnTheMap(true, true, true, false);
                }
                break;
        }
    }

    /**
     * Static accessor for activityVisible, readable without an instance.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    private void startNewAreaWizard() {
        // Visualizzo il wizard per la configurazione della/e area/e di interesse
        Intent intent = new Intent(this, WizardActivity.class);
        startActivityForResult(intent, Constants.SET_NEW_LOCATION_REQUEST);
    }

    /**
     * Reloads the areas and selects the last entry: with 3 areas the index becomes 2.
     */
    private void updateActionBarWithNewLocation() {

        mAdapter.updateAreas();
        mAdapter.notifyDataSetChanged();
        actionBarIndex = mAdapter.getCount()-1;
    }

    // Scarico la lista delle celle che interessano l'area selezionata (storico e previsioni)
    private void getAreaCellsArraysFromWebService() {

        // Requests the full cell lists only for the current observed instant, meaning observed
        // type at time 0; for any other instant the helper is pooled but not executed. When
        // offline it shows the network error and zeroes lastUpdate, so the next update is not
        // throttled.
        webServiceHelper =
                new WebServiceHelper(this, MainActivity.this);

        this.webserviceHelperPool.add(webServiceHelper);

        if (webServiceHelper.checkConnection()) {

            if (requestType == Constants.CELL_TYPE_OBSERVED &&
                    requestTime == Constants.TIME_00_MINUTES_VALUE) {

                webServiceHelper.setAction(Constants.GET_CELLS_LIST);

                setProgressBarIndeterminateVisibility(true);
                togglePlayButton(View.INVISIBLE, false);
                webServiceHelper.execute(getWebServiceUrl(Constants.GET_CELLS_LIST, 0));
            }
        } else {
            togglePlayButton(View.INVISIBLE, false);
            setProgressBarIndeterminateVisibility(false);
            showBottomBarMessage(getString(R.string.bottom_msg_error_network_unavailable), getResources().getColor(R.color.red));
            lastUpdate = 0; // Ignoro il time-out e vado subito a verificare una nuova disponibilità di rete
        }
    }

    // Scarico il numero di celle che interessano l'area selezionata.
    private void getAreaCellsCountFromWebService() {

        // First step of a refresh: it asks the server how many cells touch the area. The reply,
        // handled in taskCompletionResult, decides whether the merged data is fetched.
        webServiceHelper =
                new WebServiceHelper(this, MainActivity.this);

        this.webserviceHelperPool.add(webServiceHelper);

        if (webServiceHelper.checkConnection()) {

            webServiceHelper.setAction(Constants.GET_CELLS_COUNT);

            setProgressBarIndeterminateVisibility(true);
            togglePlayButton(View.INVISIBLE, false);
            webServiceHelper.execute(getWebServiceUrl(Constants.GET_CELLS_COUNT, 0));
        } else {
            togglePlayButton(View.INVISIBLE, false);
            setProgressBarIndeterminateVisibility(false);
            showBottomBarMessage(getString(R.string.bottom_msg_error_network_unavailable), getResources().getColor(R.color.red));
            lastUpdate = 0; // Ignoro il time-out e vado subito a verificare una nuova disponibilità di rete
        }
    }

    // Scarico la lista delle celle INSIEME a tutti i poligoni più aggiornati.
    private void getAllDataMergedFromWebService() {

        // Second step of a refresh: it fetches all cell lists with their polygons in one reply,
        // under the same observed-now condition as the list request.
        webServiceHelper =
                new WebServiceHelper(this, MainActivity.this);

        this.webserviceHelperPool.add(webServiceHelper);

        if (webServiceHelper.checkConnection()) {

            if (requestType == Constants.CELL_TYPE_OBSERVED &&
                    requestTime == Constants.TIME_00_MINUTES_VALUE) {

                webServiceHelper.setAction(Constants.GET_ALL_DATA_MERGED);

                setProgressBarIndeterminateVisibility(true);
                togglePlayButton(View.INVISIBLE, false);
                webServiceHelper.execute(getWebServiceUrl(Constants.GET_ALL_DATA_MERGED, 0));
            }
        } else {
            togglePlayButton(View.INVISIBLE, false);
            setProgressBarIndeterminateVisibility(false);
            showBottomBarMessage(getString(R.string.bottom_msg_error_network_unavailable), getResources().getColor(R.color.red));
            lastUpdate = 0; // Ignoro il time-out e vado subito a verificare una nuova disponibilità di rete
        }
    }

    // Scarico il poligono della cella corrente (polygonIndex)
    private void downloadPolygonsData(int action) {

        // Requests the polygon of the cell at polygonIndex. The action, GET_POLYGON or
        // GET_POLYGON_AND_DRAW_IT, tells taskCompletionResult whether to draw it. When online,
        // unlike the other request methods, it leaves the progress indicator as it is.
        webServiceHelper =
            new WebServiceHelper(this, MainActivity.this);

        this.webserviceHelperPool.add(webServiceHelper);

        if (webServiceHelper.checkConnection()) {

            webServiceHelper.setAction(action);
            webServiceHelper.execute(getWebServiceUrl(Constants.GET_POLYGON, this.polygonIndex));
        } else {
            togglePlayButton(View.INVISIBLE, false);
            setProgressBarIndeterminateVisibility(false);
            showBottomBarMessage(getString(R.string.bottom_msg_error_network_unavailable), getResources().getColor(R.color.red));
            lastUpdate = 0; // Ignoro il time-out e vado subito a verificare una nuova disponibilità di rete
        }
    }

    private void downloadLocalPolygonsData(int action) {
    }

    /**
     * Returns the request URLs for an action as an array. The array is empty when no area is
     * selected, when the polygon queue is empty, or for an unknown action. Demo mode switches each
     * server URL to its debug data, and polygon URLs take the cell at this.polygonIndex.
     */
    private String[] getWebServiceUrl(int action, int polyIndex) {

        String url = null;
        ArrayList<String> urlsList = new ArrayList<String>();
        switch (action) {

        case Constants.GET_CELLS_LIST: // Cells list
            if (currentArea!=null) {
                url = "http://radar-data.example/cgi-bin/app/storm/cells_list?";
                if (mSharedPrefsHelper.getDemoMode()) {
                    url = url + "progetto=debug&";
                }
                // Coordinates pass through Utils.roundCoordTo500m before they are sent; the radius
                // is sent as stored.
                url = url + "lat=" + Utils.roundCoordTo500m(currentArea.getLatitude());
                url = url + "&lon=" + Utils.roundCoordTo500m(currentArea.getLongitude());
                url = url + "&radius=" + currentArea.getRadius();
                urlsList.add(url);
            } else {
                Log.e("StormTest.Tag.Debug","ATTENZIONE: nessuna area attualmente selezionata (currentArea = NULL)");
            }
            break;

        case Constants.GET_POLYGON: // Cell polygon
        case Constants.GET_POLYGON_AND_DRAW_IT: // Cell polygon (replay)
            if (!cellsToDownload.isEmpty()) {

                url = "http://radar-data.example/cgi-bin/app/storm/cells_draw?";
                if (mSharedPrefsHelper.getDemoMode()) {
                    url = url + "progetto=debug&";
                }
                url = url + "id=" + cellsToDownload.get(this.polygonIndex).getId();
                urlsList.add(url);
            }
            break;

        // The multipolygon actions return seven fixed sample files, one per instant.
        case Constants.GET_MULTIPOLYGON: // Local cells list
        case Constants.GET_MULTIPOLYGON_AND_DRAW_IT:
            String baseUrl = "http://backend.example/proto/";

            url = baseUrl + "cell0_demo.json";
            urlsList.add(url);
            url = baseUrl + "cell15_demo.json";
            urlsList.add(url);
            url = baseUrl + "cell30_demo.json";
            urlsList.add(url);
            url = baseUrl + "cell45_demo.json";
            urlsList.add(url);
            url = baseUrl + "cell60_demo.json";
            urlsList.add(url);
            url = baseUrl + "cell_f30_demo.json";
            urlsList.add(url);
            url = baseUrl + "cell_f60_demo.json";
            urlsList.add(url);
            break;

        case Constants.GET_ALL_DATA_MERGED: // All data merged
        case Constants.GET_ALL_DATA_MERGED_AND_DRAW_IT: // All data merged (replay)
            if (currentArea!=null) {
                url = "http://radar-data.example/common/DATA/raster/app_temporalert/json";
                if (mSharedPrefsHelper.getDemoMode()) {
                    url = url + "_debug";
                }
                url = url + ".txt";
                urlsList.clear();
                urlsList.add(url);
            } else {
                Log.e("StormTest.Tag.Debug","ATTENZIONE: nessuna area attualmente selezionata (currentArea = NULL)");
            }

            break;

        case Constants.GET_CELLS_COUNT: // Cells count
            if (currentArea!=null) {

                url = "http://radar-data.example/cgi-bin/app/storm/cells_list_new?";
                if (mSharedPrefsHelper.getDemoMode()) {
                    url = url + "progetto=debug&";
                }

                url = url + "lat=" + Utils.roundCoordTo500m(currentArea.getLatitude());
                url = url + "&lon=" + Utils.roundCoordTo500m(currentArea.getLongitude());
                url = url + "&radius=" + currentArea.getRadius();
                urlsList.add(url);
            } else {
                Log.e("StormTest.Tag.Debug","ATTENZIONE: nessuna area attualmente selezionata (currentArea = NULL)");
            }
            break;
        }

        String[] urls = new String[urlsList.size()];
        return urlsList.toArray(urls);
    }

    /**
     * Fits the camera to the square around the area's circle, converting the radius from km to
     * metres. The explicit map size is used, so nothing happens until onMapLoaded has measured it.
     * Padding is a percentage of the screen width: 10% of 1080 px would give 108 px.
     */
    private void moveMapToArea(boolean withAnimation) {

        if (currentArea!=null) {

            Log.d("StormTest.Tag.Debug", "Area : " + currentArea.getAddress() + " (" + currentArea.getName() + ")");
            if (mapWidth!=0 && mapHeight!=0) {
                LatLngBounds bounds = convertCenterAndRadiusToBounds(
                        currentArea.getCenter(), currentArea.getRadius() * 1000);

                int padding = getResources().getDisplayMetrics().widthPixels * Constants.AREA_RADIUS_PADDING_PERCENT / 100;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, padding);
                if (withAnimation) {
                    mMap.animateCamera(cameraUpdate);
                } else {
                    mMap.moveCamera(cameraUpdate);
                }
            }
        }
    }

    /**
     * Gets the map from the layout's SupportMapFragment only while mMap is null, then applies the
     * UI settings and listeners again on every call. If no map is available it opens an error
     * screen with the installed Play Services version and finishes.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {

            CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(Constants.RADAR_CENTER_LAT, Constants.RADAR_CENTER_LNG))
                .zoom(Constants.DEFAULT_ZOOM_LEVEL)
                .build();

            MapFragment.newInstance(new GoogleMapOptions().camera(cameraPosition));
            FragmentManager myFM = getSupportFragmentManager();
            if (myFM!=null) {
                SupportMapFragment mapFrag = ((SupportMapFragment) myFM.findFragmentById(R.id.map));
                if (mapFrag!=null) {
                    // When the map cannot be created, getMap returns null and the error branch
                    // below runs.
                    mMap = mapFrag.getMap();
                }
            }
        }
        if (mMap != null) {

            mMap.getUiSettings().setZoomControlsEnabled(false); // Disable Zoom buttons on bottom right
            mMap.getUiSettings().setTiltGesturesEnabled(false); // Disable gestures 2d/3d for the map
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            // The location dot follows the setting, while the built-in my-location button stays
            // hidden in both cases.
            if (mSharedPrefsHelper.getMyLocationVisible()) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }

            mMap.getUiSettings().setMapToolbarEnabled(false);  // Disable pop-up contenente informazioni sulla mappa
            mMap.setMapType(mSharedPrefsHelper.getMapType());

            // Camera changes made by the user show the recenter button, while the first change
            // after a programmatic move is absorbed by clearing resettingView.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    if (!resettingView) {

                        if (centerOnAreaBTN.getVisibility() == View.INVISIBLE) {
                            centerOnAreaBTN.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fab_fade_in));
                        }
                        centerOnAreaBTN.setVisibility(View.VISIBLE);
                    } else {

                        resettingView = false;
                    }
                }
            });

            // In tap-to-show mode a tap on the map removes the radius circle.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {

                    if (mSharedPrefsHelper.getAreaRadiusVisible() == Constants.SHOW_AREA_RADIUS_ON_TOUCH
                            && mCircle!=null
                            && mCircle.isVisible()) {

                        mCircle.remove();
                    }
                }
            });

            // Once the map has its layout, its pixel size is stored for moveMapToArea and the
            // camera moves to the area.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {

                    mapWidth = getSupportFragmentManager()
                            .findFragmentById(R.id.map).getView().getMeasuredWidth();
                    mapHeight = getSupportFragmentManager()
                            .findFragmentById(R.id.map).getView().getMeasuredHeight();
                    moveMapToArea(true);
                }
            });
        } else {

            // Started from the application context, so NEW_TASK is added. The version detail reads
            // N.D. when the Play Services package is not found.
            Intent i  = new Intent(context, CustomDialogActivity.class);
            i.putExtra("title", "Impossibile avviare l'applicazione");
            i.putExtra("message", "Errore durante la creazione della mappa." +
                    "\nVerificare che il software \"Google Play Services\" sia installato e aggiornato.");
            String gmsVersionCode = "N.D.";
            try {
                gmsVersionCode = getPackageManager().getPackageInfo("com.google.android.gms", 0 ).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                //do nothing
            }
            i.putExtra("details",
                    "Versione di Google Play Services attualmente installata sul dispositivo: " +
                            gmsVersionCode);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            finish();
        }
    }

    // Dopo il disegno dei poligoni ricentra la mappa sull'area selezionata
    // (o sul solo centro dell'area se l'utente ha spostato la mappa).
    private void fixZoom() {

        // After polygons are drawn: if the user has moved the map (recenter button visible), it
        // only pans to the area centre and keeps the zoom; otherwise it fits the area's bounds.
        boundsBuilder.include(currentArea.getCenter());
        if (centerOnAreaBTN.getVisibility()==View.VISIBLE) {
            this.mMap.animateCamera(CameraUpdateFactory.newLatLng(currentArea.getCenter()));
        } else {
            LatLngBounds bounds = convertCenterAndRadiusToBounds(
                    currentArea.getCenter(), currentArea.getRadius() * 1000);
            int padding = getResources().getDisplayMetrics().widthPixels * Constants.AREA_RADIUS_PADDING_PERCENT / 100;
            // This overload takes no size argument, so the map must already be laid out.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            this.mMap.animateCamera(cameraUpdate);
        }
    }

    // Aggiungo i punti del poligono ai bounds della mappa
    private void populateListToFixZoom(PolygonOptions polygonOptions) {

        // Adds each vertex of the polygon to boundsBuilder.
        List<LatLng> points = polygonOptions.getPoints();
        for (LatLng item : points ) {
            boundsBuilder.include(item);
        }
    }

    /**
     * Builds the polygon for the cell at polygonIndex and stores the cell back in the queue at the
     * same position. It draws the polygon only when the cell belongs to the instant being shown,
     * while cells of other instants keep their polygon for later. An index beyond the queue does
     * nothing.
     */
    private void createPolygonAndDrawIt(JSONArray polygonFromWebService) throws JSONException {

        if (!cellsToDownload.isEmpty() && cellsToDownload.size() > this.polygonIndex) {

            Cell cell = cellsToDownload.remove(this.polygonIndex);
            PolygonOptions polygonOptions = createPolygonOptions(polygonFromWebService, cell.getIntensity());
            cell.setPolygon(polygonOptions);
            cellsToDownload.add(this.polygonIndex, cell);

            if (cell!=null) {
                if (cell.getTime()==this.requestTime && cell.getType()==this.requestType) {

                    populateListToFixZoom(polygonOptions);
                    drawPolygon(cell.getPolygon());
                }
            }
        }
    }

    /**
     * Works like createPolygonAndDrawIt but does not draw; it is used while lists for other
     * instants are prefetched.
     */
    private void createPolygon(JSONArray polygonFromWebService) throws JSONException {

        if (this.polygonIndex<cellsToDownload.size()) {

            Cell cell = cellsToDownload.remove(this.polygonIndex);
            cell.setPolygon(createPolygonOptions(polygonFromWebService, cell.getIntensity()));
            cellsToDownload.add(this.polygonIndex, cell);
        }
    }

    /**
     * Converts a JSON ring of [lon, lat] pairs into PolygonOptions, swapping the order to
     * LatLng(lat, lon). Colours and zIndex follow the intensity, which is matched as a
     * whole-string regex, so only exactly 'high', 'medium', 'low' or 'undefined' get a style. Any
     * other value keeps the defaults, and 'undefined' gets no zIndex.
     */
    private PolygonOptions createPolygonOptions(JSONArray polygonFromWebService, String intensity) throws JSONException {

        PolygonOptions polygonOptions = new PolygonOptions();
        Resources res = this.getResources();

        // Ogni elemento di polygonFromWebService è un array [lon, lat]
        for (int i=0; i < polygonFromWebService.length(); i++) {

            polygonOptions.add(new LatLng(
                polygonFromWebService.getJSONArray(i).getDouble(1), // latitude
                polygonFromWebService.getJSONArray(i).getDouble(0)  // longitude
            ));

            // The style is applied again at every vertex, which gives the same result as setting
            // it once.
            if (intensity.matches("high")) {

                polygonOptions.fillColor(res.getColor(R.color.high_intensity_semi_transparent));
                polygonOptions.strokeColor(res.getColor(R.color.high_intensity_opaque));
                polygonOptions.strokeWidth(5);
                polygonOptions.zIndex(Constants.HIGH_INTENSITY_Z_INDEX);
            } else if (intensity.matches("medium")) {

                polygonOptions.fillColor(res.getColor(R.color.medium_intensity_semi_transparent));
                polygonOptions.strokeColor(res.getColor(R.color.medium_intensity_opaque));
                polygonOptions.strokeWidth(5);
                polygonOptions.zIndex(Constants.MEDIUM_INTENSITY_Z_INDEX);
            } else if (intensity.matches("low")) {

                polygonOptions.fillColor(res.getColor(R.color.low_intensity_semi_transparent));
                polygonOptions.strokeColor(res.getColor(R.color.low_intensity_opaque));
                polygonOptions.strokeWidth(5);
                polygonOptions.zIndex(Constants.LOW_INTENSITY_Z_INDEX);
            } else if (intensity.matches("undefined")) {

                polygonOptions.fillColor(res.getColor(R.color.undefined_intensity_semi_transparent));
                polygonOptions.strokeColor(res.getColor(R.color.undefined_intensity_opaque));
                polygonOptions.strokeWidth(5);
            }

            // This runs after the intensity branch, so Constants.STROKE_WIDTH replaces the width
            // of 5 set above.
            polygonOptions.strokeWidth(Constants.STROKE_WIDTH);
        }

        return polygonOptions;
    }

    /**
     * Adds one polygon to the map, first trying map setup when mMap is null.
     */
    private void drawPolygon(PolygonOptions polygonToDraw) {

        if (mMap == null) {
            setUpMapIfNeeded();
        }

        this.mMap.addPolygon(polygonToDraw);
    }

    /**
     * Draws the archive's polygons for the requested instant. An observed instant draws only its
     * own list. A forecast instant draws the current observed cells plus every forecast list whose
     * time is not greater than requestTime, so forecasts accumulate; if the forecast values were
     * 30 and 60, +60 would draw now, +30 and +60.
     */
    private void drawTimeRequestedCells() {

        ArrayList<Cell> cellsToDraw = new ArrayList<Cell>();
        if (this.requestType==Constants.CELL_TYPE_OBSERVED) {
            // Celle osservate per l'istante richiesto
            cellsToDraw = this.cellArchive.getCellList(this.requestType, this.requestTime);

            if (cellsToDraw.size() > 0) {
                for (Cell cell : cellsToDraw) {
                    drawPolygon(cell.getPolygon());
                    populateListToFixZoom(cell.getPolygon());
                }
            }
        }

        if (requestType==Constants.CELL_TYPE_FORECAST) {

            cellsToDraw = cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_00_MINUTES_VALUE);

            if (cellsToDraw.size() > 0) {
                for (Cell cell : cellsToDraw) {
                    drawPolygon(cell.getPolygon());
                    populateListToFixZoom(cell.getPolygon());
                }
            }

            for (int i=0; i<Constants.FORECAST_TIME_VALUES_ARRAY.length; i++) {

                if (Constants.FORECAST_TIME_VALUES_ARRAY[i] <= requestTime) {

                    cellsToDraw =
                            cellArchive.getCellList(
                                    Constants.CELL_TYPE_FORECAST, Constants.FORECAST_TIME_VALUES_ARRAY[i]);

                    if (cellsToDraw.size() > 0 ) {
                        for (Cell cell : cellsToDraw) {
                            drawPolygon(cell.getPolygon());

                            populateListToFixZoom(cell.getPolygon());
                        }
                    }

                }
            }
        }

        // Both tests use cellsToDraw, which holds only the last list assigned above. During the
        // animation the camera and the no-events toast are left untouched.
        if (cellsToDraw.size() > 0 && !animation) {
            fixZoom(); // Notare che userà il cerchio definito dall'area
        }
        if (cellsToDraw.isEmpty() && !animation) {
            showOrAppendToast(context.getString(R.string.no_events_error), false);
        }
    }

    /**
     * Redraws the map for the current area and instant. It clears everything, redraws marker,
     * radius circle and radar overlay, and can reset the time selector and move the camera. It
     * then draws the cached polygons, starts a cell-count download (loadAreaCellsList) or flags
     * the instant for download, and at the end advances a running animation unless _ignoreAnim is
     * set.
     */
    private void updateDataOnTheMap(boolean loadAreaCellsList, final boolean moveMapToArea,
                                    boolean resetTimeSelector, boolean _ignoreAnim) {

        mMap.clear();
        // Senza questa istruzione i bounds conterrebbero ancora i poligoni disegnati in precedenza
        this.boundsBuilder = new LatLngBounds.Builder();

        // Hide progressbar
        setProgressBarIndeterminateVisibility(false);

        // The marker title uses the area name, or the address when the name is empty or the
        // placeholder 'nome_non_inserito', and adds the radius.
        MarkerOptions markerOptions = new MarkerOptions();
        if (currentArea!=null) {
            markerOptions.position(currentArea.getCenter());
            markerOptions.title(getResources().getString(R.string.marker_title)
                    .replaceAll("%%NAME%%",
                        !currentArea.getName().isEmpty() && !currentArea.getName().equals("nome_non_inserito") ?
                            currentArea.getName() : currentArea.getAddress())
                    .replaceAll("%%RADIUS%%", "" + currentArea.getRadius())
            );
            mMarker = mMap.addMarker(markerOptions);
            // In tap-to-show mode a marker tap draws the radius circle while the info window is
            // closed and removes it while the window is open. Returning false keeps the default
            // behaviour of opening the info window.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {

                    if (mSharedPrefsHelper.getAreaRadiusVisible() == Constants.SHOW_AREA_RADIUS_ON_TOUCH) {

                        if (!marker.isInfoWindowShown()) {
                            if (mCircle != null && mCircle.isVisible()) {
                                mCircle.remove();
                                mCircle.remove();
                            }
                            CircleOptions circleOptions = new CircleOptions()
                                    .center(currentArea.getCenter())
                                    .radius(currentArea.getRadius() * 1000)
                                    .fillColor(getResources().getColor(R.color.area_radius_fill))
                                    .strokeColor(getResources().getColor(R.color.area_radius_stroke))
                                    .strokeWidth(2);

                            mCircle = mMap.addCircle(circleOptions);
                        } else {
                            if (mCircle != null) {
                                mCircle.remove();
                            }
                        }
                    }

                    return false;
                }
            });
        }

        /* Drawing area radius */
        if (mSharedPrefsHelper.getAreaRadiusVisible() == Constants.SHOW_AREA_RADIUS_ALWAYS) {

            // The radius is stored in km but the circle takes metres, so 5 becomes 5000.
            if (currentArea != null && mMap != null) {
                CircleOptions circleOptions = new CircleOptions()
                        .center(currentArea.getCenter())
                        .radius(currentArea.getRadius() * 1000)
                        .fillColor(getResources().getColor(R.color.area_radius_fill))
                        .strokeColor(getResources().getColor(R.color.area_radius_stroke))
                        .strokeWidth(2);

                mCircle = mMap.addCircle(circleOptions);
            }
        } else {

            if (mCircle != null) {
                mCircle.remove();
            }
        }

        /* Drawing radar-overlay */
        if (mSharedPrefsHelper.getShowRadarOverlay() && (timeSelector.getMax() == 100 || timeSelector.getProgress() == Constants.TIME_00_MINUTES_HISTORY_INDEX)) {

            // The radar image is drawn when the overlay setting is on and the selector either has
            // a max of 100 or sits at 'now'. A new download is made only when the cached image has
            // expired; otherwise the cached image is reused.
            if (RadarOverlayCache.instance().isLastExpired()) {

                // Basic authentication is set on the shared client before each radar download.
                httpClient.setBasicAuth("<USERNAME>", "<PASSWORD>");
                String radarOverlayUrl = "http://radar-data.example/common/DATA/raster/app_temporalert/googlemap_"
                        + mSharedPrefsHelper.getRadarOverlayType()
                        + ".png";
                httpClient.get(radarOverlayUrl, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        Log.d("StormTest.Tag.Debug", "Nuova immagine RADAR scaricata dal server remoto!");
                        // A successful image is decoded once for the cache and once for display.
                        RadarOverlayCache.instance().add(BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length));
                        showRadarOverlay(BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Pulisco la mappa dall'immagine radar
                        if (radarOverlay != null && radarOverlay.isVisible()) {
                            // On failure the overlay is removed and a dialog tells the user;
                            // confirming turns the overlay off and redraws.
                            try {
                                radarOverlay.remove();
                            } catch (IllegalArgumentException e) {
                                Log.i("StormTest.Tag.Debug", "[updateDataOnTheMap] Exception removing radarOverlay", e);
                            }
                        }
                        radar_overlay_visible = false;

                        try {
                            // Building the dialog can throw BadTokenException once the activity
                            // window is gone, and that case is only logged.
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
                            dlgAlert.setTitle("Dati radar non disponibili");
                            dlgAlert.setMessage("Verificare la connessione di rete e riprovare.\nSe il problema persiste, contattare lo sviluppatore.");
                            dlgAlert.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            mSharedPrefsHelper.setShowRadarOverlay(false);
                                            updateDataOnTheMap(false, false, true, true);
                                            checkRadarOverlayMapButton(false);
                                            toggleRadarOverlayLegend();
                                            toggleRadarOverlayLegend();
                                        }
                                    });
                            dlgAlert.setCancelable(true);
                            dlgAlert.create();
                            dlgAlert.show();
                        } catch (WindowManager.BadTokenException e) {

                            Log.e("StormTest.Tag.Debug", "ERRORE durante la creazione del messaggio di errore! (messaggio molto Microsoft style!!)", e);
                        }
                    }
                });
            } else { // Riuso l'ultima immagine radar presente in cache (se non è sufficientemente vecchia da attivare un refresh)

                Log.d("StormTest.Tag.Debug", "Immagine RADAR presa dalla cache! [age=" +
                        Math.round((new Date().getTime() - RadarOverlayCache.instance().getLastTimestamp()) / 1000L)
                        + "]");
                // The cache age in the log is in whole seconds: now minus the cached timestamp,
                // divided by 1000.
                showRadarOverlay(RadarOverlayCache.instance().getLastImage());
            }
        } else {

            // Pulisco la mappa dall'immagine radar se presente
            if (radarOverlay != null && radarOverlay.isVisible()) {
                // With the overlay off, or with the selector on another instant, the image is
                // removed and the setting is turned off, so leaving 'now' switches the overlay off
                // instead of only hiding it.
                try {
                    radarOverlay.remove();
                } catch (IllegalArgumentException e) {
                    Log.i("StormTest.Tag.Debug", "[updateDataOnTheMap] Exception removing radarOverlay", e);
                }
            }
            radar_overlay_visible = false;
            mSharedPrefsHelper.setShowRadarOverlay(false);
            checkRadarOverlayMapButton(false);
            toggleRadarOverlayLegend();
        }

        if (resetTimeSelector) {
            // setTimeSelector moves the selector back to its start position and the request back
            // to observed time 0.
            setTimeSelector();
        }

        if (moveMapToArea) {
            moveMapToArea(true);
        }

        // Polygons already in the archive are drawn at once. Otherwise either a new cell-count
        // request starts, or the instant is flagged so taskCompletionResult fetches it when the
        // current polygon list finishes.
        if (this.cellArchive.existPolygonsData(this.requestType, this.requestTime)) {

            drawTimeRequestedCells();
        } else if (loadAreaCellsList) {

            // The label and the observed time stay cleared until the server reports a new time.
            setDateTimeLabel(null);
            lastDateTimeObserved = null;
            // Scarico, se esistono, i poligoni relativi all'area selezionata
            getAreaCellsCountFromWebService();

        } else {

            // The indicator stays on until the flagged instant has been fetched.
            setProgressBarIndeterminateVisibility(true);
            downloadRequestedCells = true;
        }

        // Se l'animazione è in corso passo all'istante successivo
        if (this.animation && !_ignoreAnim) {

            // Schedules the next animation step.
            continueAnimation();
        }
    }

    /**
     * Cancels every pending request, forgets the helpers, and starts over with an empty archive
     * and an empty queue.
     */
    private void resetData() {

        // cancel(true) also allows requests that are already running to be interrupted.
        for(WebServiceHelper helper: this.webserviceHelperPool) {
            helper.cancel(true);
        }
        this.webserviceHelperPool.clear();

        cellArchive  = new CellsArchive(this);
        cellsToDownload.clear();
    }

    /**
     * Runs a full refresh when the minimum interval has passed since lastUpdate. Otherwise a
     * non-silent call made while the screen is visible shows a toast that the data is current.
     * With lastUpdate at 0 the check passes.
     */
    private void updateData(boolean _silent) {

        // I dati vengono riscaricati solo se l'ultimo aggiornamento è più vecchio di un minuto
        if (System.currentTimeMillis() - lastUpdate > Constants.MINIMUM_UPDATE_INTERVAL_IN_MILLISECONDS) {

            resetData();
            updateDataOnTheMap(true, true, true, false);

        } else if (!_silent && activityVisible) {

            // Segnalo all'utente che i dati sono già aggiornati
            showOrAppendToast(
                    context.getString(R.string.update_data_from_server_error), false);
        }
    }

    /** Implementa 'taskCompletionResult' di WebServiceHelper.TaskDelegate:
        elabora il risultato dell'ultima richiesta al web service. */
    @Override
    public void taskCompletionResult() throws org.json.JSONException {

        // WebServiceHelper calls this when a request finishes. It reads the reply from the latest
        // helper and dispatches on the action: a count starts the merged download or reports no
        // events, and a list fills the archive and starts the polygon chain. Each polygon reply
        // stores or draws one polygon and requests the next, and the merged reply builds all
        // polygons at once. Non-OK or unreadable replies show a service message and zero
        // lastUpdate.
        int httpCode = 0;
        boolean httpCodeCorrect = true;

        if (this.webServiceHelper!=null && this.webServiceHelper.getResult()!=null) {
            this.webServiceResult = this.webServiceHelper.getResult();
        }

        if (this.webServiceResult != null) {

            // Any exception while reading the HTTP code marks it unusable, and the
            // service-unavailable branch then runs.
            try {
                httpCode = this.webServiceResult.getHttpCode();
            } catch (Exception e) {
                httpCodeCorrect = false;
            }

            if (httpCodeCorrect && httpCode == Constants.HTTP_OK_CODE) {

                int actionResult = this.webServiceResult.getAction();
                if (httpCode == Constants.HTTP_OK_CODE) {

                    // 1c) Mi faccio dire quante CELLE ho ora su quell'area di interesse. Se !=0
                    //    scarico le celle. Se ==0 vuol dire che non c'è nulla all'orizzonte ora.
                    if (actionResult == Constants.GET_CELLS_COUNT) {

                        // A count reply counts as a completed update, so lastUpdate is set here
                        // before the merged data arrives.
                        Log.d("StormTest.Tag.Debug", "Dati ricevuti [GET_CELLS_COUNT]: " + this.webServiceResult.getCellsCount());
                        this.lastUpdate = System.currentTimeMillis();

                        updateIcon.setVisible(true);
                        if (this.webServiceResult.getCellsCount()!=0) {

                            showBottomBarMessage(
                                    getResources().getString(R.string.updating_data),
                                    getResources().getColor(R.color.colorPrimary));
                            togglePlayButton(View.INVISIBLE, false);

                            refreshIcon.setVisibility(View.VISIBLE);
                            refreshIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));

                            // A non-zero count fetches all lists and polygons in one request.
                            getAllDataMergedFromWebService();

                        } else { // 0 celle trovare

                            showBottomBarMessage(
                                    getString(R.string.bottom_msg_error_no_events),
                                    getResources().getColor(R.color.colorPrimary));
                            togglePlayButton(View.INVISIBLE, false);

                            // With no cells, the label's base time becomes now.
                            lastDateTimeObserved = new Date();
                        }
                    }

                    // 1b) Lista delle celle (history / forecast) che interessano l'area selezionata
                    else if (actionResult == Constants.GET_CELLS_LIST) {

                        // History and forecast, when present, are loaded into the archive's
                        // per-instant lists.
                        Log.d("StormTest.Tag.Debug", "Dati ricevuti [GET_CELLS_LIST]: " + this.webServiceResult.toString());

                        if (this.webServiceResult.historytExist()) {

                            this.history = this.webServiceResult.getJsonHistory();
                            Log.d("StormTest.Tag.Debug", "History [GET_CELLS_LIST]: " + this.history.toString());

                            this.cellArchive.setHistoryListsFromJson(this.history);

                        }

                        if (this.webServiceResult.forecastExist()) {
                            this.forecast = this.webServiceResult.getJsonForecast();
                            Log.d("StormTest.Tag.Debug", "Forecast [GET_CELLS_LIST]: " + this.forecast.toString());

                            this.cellArchive.setForecastListsFromJson(this.forecast);
                        }

                        // Recupero la prima lista che risulta avere contenuto
                        if (this.cellArchive.hasCellsListToDownload()) {
                            // Takes the first list that has cells to download.
                            this.cellsToDownload = this.cellArchive.getNextCellsListToDownload();
                            hideBottomBarMessage();
                            togglePlayButton(View.INVISIBLE, false);
                        } else {
                            showBottomBarMessage(
                                    getString(R.string.bottom_msg_error_no_events),
                                    getResources().getColor(R.color.colorPrimary));
                        }

                        // Starts the polygon chain at index 0 with drawing on, and the label takes
                        // the server's last observation time.
                        if (this.cellsToDownload.size() > 0) {

                            updateIcon.setVisible(false);
                            setProgressBarIndeterminateVisibility(true);
                            this.polygonIndex = 0;
                            downloadPolygonsData(Constants.GET_POLYGON_AND_DRAW_IT);

                            lastDateTimeObserved = this.webServiceResult.getLastTimeObserved();
                            setDateTimeLabel(lastDateTimeObserved);

                        } else {

                            setProgressBarIndeterminateVisibility(false);
                            updateIcon.setVisible(true);

                            // With nothing to download, an animation waiting for this data moves
                            // on.
                            if (animation) {
                                continueAnimation();
                            }
                        }
                    }

                    // 2b) Poligono di una singola cella
                    else if (actionResult == Constants.GET_POLYGON || actionResult==Constants.GET_POLYGON_AND_DRAW_IT) {

                        // A reply without a polygon shows a toast but the chain still advances, so
                        // one failed cell does not stop it.
                        if (this.webServiceResult.polygonExist()) {

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonPolygon();
                            if (actionResult == Constants.GET_POLYGON_AND_DRAW_IT) {

                                createPolygonAndDrawIt(polygonFromWebService);
                            } else {

                                createPolygon(polygonFromWebService);
                            }
                        } else { // polygonExist = FALSE

                            showOrAppendToast(context.getString(R.string.event_error), false);
                        }

                        // With 3 cells, replies move polygonIndex from 0 to 1 and from 1 to 2,
                        // each followed by a new request; after the third reply it reaches 3 and
                        // the list is finished.
                        this.polygonIndex++;
                        // Finché ci sono celle nella lista corrente continuo a chiedere poligoni
                        if (this.polygonIndex < cellsToDownload.size()) {

                            downloadPolygonsData(actionResult);

                        } else {  // ho terminato di ricevere i POLIGONI della lista corrente

                            // If the user asked for an instant that had no polygons, that
                            // instant's list is fetched and drawn next, before any other list.
                            if (this.downloadRequestedCells) {

                                // Recupero la lista dell'istante richiesto, che andrà visualizzata
                                cellsToDownload = this.cellArchive.getCellList(requestType, requestTime);

                                this.polygonIndex = 0;
                                downloadPolygonsData(Constants.GET_POLYGON_AND_DRAW_IT);

                                this.downloadRequestedCells = false;

                            } else {

                                // Otherwise the finished list goes into the archive and the next
                                // list with cells starts without drawing. When no list remains,
                                // the update is recorded and play is enabled.
                                setProgressBarIndeterminateVisibility(false);
                                updateIcon.setVisible(true);

                                // Memorizzo nell'archivio i dati della lista corrente
                                this.cellArchive.setCellsList(cellsToDownload, true);

                                // Alla fine del download se ci sono ancora liste di timeInstant
                                // in cui sono presenti eventi mi preparo a scaricarle
                                if (this.cellArchive.hasCellsListToDownload()) {

                                    // Sovrascrivo la lista in memoria delle celle da scaricare con la prossima lista
                                    this.cellsToDownload = this.cellArchive.getNextCellsListToDownload();

                                    if (this.cellsToDownload.size()>0) {

                                        // Riparto con il download dei poligoni della nuova lista
                                        this.polygonIndex = 0;
                                        downloadPolygonsData(Constants.GET_POLYGON);
                                    }
                                } else {

                                    // Aggiorno la variabile di stato contenente l'ultimo aggiornamento riuscito
                                    this.lastUpdate = System.currentTimeMillis();

                                    // Ripristino il tasto 'Play' affinché sia possibile mandare la mappa in animazione
                                    togglePlayButton(View.VISIBLE, true);
                                }
                            }
                        }
                    }

                    // 2a) Lista delle celle insieme a tutti i poligoni
                    else if (actionResult==Constants.GET_ALL_DATA_MERGED ||
                             actionResult==Constants.GET_ALL_DATA_MERGED_AND_DRAW_IT) {

                        // The merged reply holds the lists and, under 'polygons', each cell's
                        // geometry keyed by cell ID.
                        Log.d("StormTest.Tag.Debug", "Dati ricevuti [GET_ALL_DATA_MERGED]: " + this.webServiceResult.toString());

                        if (this.webServiceResult.historytExist()) {

                            this.history = this.webServiceResult.getJsonHistory();
                            Log.d("StormTest.Tag.Debug", "History [GET_CELLS_LIST]: " + this.history.toString());

                            this.cellArchive.setHistoryListsFromJson(this.history);
                            cellsToDownload = this.cellArchive.getCellList(requestType, requestTime);
                        }

                        if (this.webServiceResult.forecastExist()) {
                            this.forecast = this.webServiceResult.getJsonForecast();
                            Log.d("StormTest.Tag.Debug", "Forecast [GET_CELLS_LIST]: " + this.forecast.toString());

                            this.cellArchive.setForecastListsFromJson(this.forecast);
                        }

                        // Recupero la prima lista che risulta avere contenuto
                        if (this.cellArchive.hasCellsListToDownload()) {
                            this.cellsToDownload = this.cellArchive.getNextCellsListToDownload();
                            hideBottomBarMessage();
                            togglePlayButton(View.INVISIBLE, false);
                        } else {
                            showBottomBarMessage(
                                    getString(R.string.bottom_msg_error_no_events),
                                    getResources().getColor(R.color.colorPrimary));
                        }

                        // All polygons are in this reply, so the indicator is hidden now and
                        // polygonIndex is fixed at 0, which the loops below rely on.
                        updateIcon.setVisible(true);
                        setProgressBarIndeterminateVisibility(false);
                        this.polygonIndex = 0;

                        /* HISTORY 0 */
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_00_MINUTES_VALUE);
                        // Drains the list from the front. createPolygonAndDrawIt works on index 0,
                        // the same cell as currentCell, and draws it only if it belongs to the
                        // shown instant. The ring is the first array under coordinates, and a cell
                        // ID missing from 'polygons' throws JSONException out of this method.
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        // The list with its polygons is written back to the archive for this
                        // instant.
                        cellArchive.setCellsList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_00_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_00_MINUTES_VALUE), true);

                        /* HISTORY 15*/
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_15_MINUTES_VALUE);
                        // The same steps repeat for the 15-minute history list and then for 30, 45
                        // and 60 minutes.
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        cellArchive.setCellsList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_15_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_15_MINUTES_VALUE), true);



                        /* HISTORY 30*/
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_30_MINUTES_VALUE);
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        cellArchive.setCellsList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_30_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_30_MINUTES_VALUE), true);

                        /* HISTORY 45*/
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_45_MINUTES_VALUE);
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        cellArchive.setCellsList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_45_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_45_MINUTES_VALUE), true);

                        /* HISTORY 60*/
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_60_MINUTES_VALUE);
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        cellArchive.setCellsList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_60_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_OBSERVED, Constants.TIME_60_MINUTES_VALUE), true);

                        /* FORECAST 30 */
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_FORECAST, Constants.TIME_30_MINUTES_VALUE);
                        // The forecast lists at 30 and 60 minutes follow the same steps with the
                        // forecast type.
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        cellArchive.setCellsList(Constants.CELL_TYPE_FORECAST, Constants.TIME_30_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_FORECAST, Constants.TIME_30_MINUTES_VALUE), true);

                        /* FORECAST 60 */
                        this.cellsToDownload = this.cellArchive.getCellList(Constants.CELL_TYPE_FORECAST, Constants.TIME_60_MINUTES_VALUE);
                        while (!this.cellsToDownload.isEmpty()) {

                            Cell currentCell = this.cellsToDownload.get(0);

                            JSONArray polygonFromWebService = this.webServiceResult.getJsonAllDataMerged()
                                    .getJSONObject("polygons")
                                    .getJSONObject(currentCell.getId())
                                    .getJSONArray("coordinates")
                                    .getJSONArray(0);

                            createPolygonAndDrawIt(polygonFromWebService);

                            currentCell.setPolygon(createPolygonOptions(polygonFromWebService, currentCell.getIntensity()));

                            this.cellsToDownload.remove(0);
                        }

                        cellArchive.setCellsList(Constants.CELL_TYPE_FORECAST, Constants.TIME_60_MINUTES_VALUE,
                                cellArchive.getCellList(Constants.CELL_TYPE_FORECAST, Constants.TIME_60_MINUTES_VALUE), true);

                        // When both archive flags are set there are no events at any instant;
                        // otherwise play is shown, which also resets the selector to its start.
                        if (this.cellArchive.noForecastEvents && this.cellArchive.noObservedEvents) {
                            showBottomBarMessage(
                                    getString(R.string.bottom_msg_error_no_events),
                                    getResources().getColor(R.color.colorPrimary));
                            togglePlayButton(View.INVISIBLE, false);
                        } else {
                            hideBottomBarMessage();
                            togglePlayButton(View.VISIBLE, true);
                        }
                        // The date label's base time comes from the merged reply.
                        lastDateTimeObserved = this.webServiceResult.getLastTimeObserved();
                        setDateTimeLabel(lastDateTimeObserved);
                    } else {  // azione non riconosciuta
                        // An unrecognised action is handled like an unavailable service.
                        showBottomBarMessage(
                                getString(R.string.bottom_msg_error_service_unavailable),
                                getResources().getColor(R.color.colorPrimary));

                        lastUpdate = 0;
                    }
                }
            } else {

                // Reached for a non-OK or unreadable HTTP code.
                showBottomBarMessage(
                        getString(R.string.bottom_msg_error_service_unavailable),
                        getResources().getColor(R.color.colorPrimary));
                setProgressBarIndeterminateVisibility(false);

                lastUpdate = 0;
            }

            // Richiama il servizio di refresh (autoUpdate) solo se il refresh è ritenuto completato o è fallito.
            if (this.webServiceHelper == null ||
                    this.webServiceResult == null ||
                    this.webServiceResult != null &&
                            httpCodeCorrect &&
                            (httpCode != Constants.HTTP_OK_CODE ||
                            this.webServiceResult.getAction() == Constants.GET_CELLS_COUNT)) {

                // At most one auto-refresh stays pending: earlier posts are removed, then the
                // runnable is scheduled. Inside this block that happens for readable non-OK codes,
                // for count replies, and when webServiceHelper is null. A frequency of 0 still
                // schedules after 60,000 ms, where the runnable does nothing; otherwise the
                // frequency is in seconds, so 300 gives 300,000 ms.
                autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
                autoRefreshHandler.postDelayed(autoRefreshRunnable, mSharedPrefsHelper.getAutoUpdateDataFrequency() == 0 ? 60000L : mSharedPrefsHelper.getAutoUpdateDataFrequency() * 1000);
            }
        }
    }

    /**
     * Prepares the time selector for the current area. It takes currentArea from the dropdown if
     * none is set, installs labels, colours and max, moves to the start position and sets the
     * request to observed time 0. With no area at all the selector is hidden.
     */
    private void setTimeSelector() {

       if (this.currentArea==null && mAdapter.getCount()>0) {

           this.currentArea  = mAdapter.getItem(getSupportActionBar().getSelectedNavigationIndex());
       }

       if (this.currentArea!=null) {

            this.timeSelector.setAdapter(this.timeValuesHelper.getLabelsForBar());
            this.timeSelector.setColor(Color.WHITE);
            this.timeSelector.setBackgroundColor(Color.TRANSPARENT);
            this.timeSelector.setMax(Constants.TIME_SELECTOR_MAX);
            this.nowIndex = Constants.TIME_SELECTOR_START_MOMENT;
            this.timeSelector.setProgress(nowIndex);
            this.requestType = Constants.CELL_TYPE_OBSERVED;
            this.requestTime = Constants.TIME_00_MINUTES_VALUE;

        } else {

            this.timeSelector.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Always passes true as _fromUser, so this redraw skips continueAnimation, and animation steps
     * schedule the next frame through their own call with false. Leaving 'now' while the overlay
     * is on turns the overlay setting off and greys the button.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        Log.v("StormTest.Tag.Debug", "[MainActivity.onProgressChanged] Event fired: current progress=" + progress + " | seekBar.getProgress=" + seekBar.getProgress());

        newTimeInstantRequested(seekBar.getProgress(), true);
        if (seekBar.getProgress()!=Constants.TIME_00_MINUTES_HISTORY_INDEX && mSharedPrefsHelper.getShowRadarOverlay()) {

            // Inside this branch the setting is on, so the expression sets it to false.
            mSharedPrefsHelper.setShowRadarOverlay(
                    mSharedPrefsHelper.getShowRadarOverlay() ? false : true
            );
            checkRadarOverlayMapButton(mSharedPrefsHelper.getShowRadarOverlay());
        }
    }

    /**
     * Grabbing the selector stops a running animation.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (this.animation) {
            stopAnimation();
        }
    }

    /**
     * Releasing the selector stops any animation and requests the chosen instant again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        Log.v("StormTest.Tag.Debug", "[MainActivity.onStopTrackingTouch] Event fired -> seekBar.getProgress=" + seekBar.getProgress());

        if (this.animation) {
            stopAnimation();
        }
        newTimeInstantRequested(seekBar.getProgress(), true);
    }

    /**
     * Does nothing when no area is selected. With _fromUser true the redraw does not advance the
     * animation; with false a running animation continues.
     */
    private void newTimeInstantRequested(int seekBarPosition, boolean _fromUser) {

        if (this.currentArea!=null) {

            updateRequestAndLabelTime(seekBarPosition);

            if (_fromUser) {

                updateDataOnTheMap(false, false, false, true);

            } else {

                updateDataOnTheMap(false, false, false, false);
            }
        }
    }

    /**
     * Maps a selector position to a request type and a number of minutes, and an unlisted position
     * keeps the previous values. The label is the last observation shifted by those minutes: with
     * a last observation at 14:00, history 45 gives 13:15 and forecast 30 gives 14:30.
     */
    private void updateRequestAndLabelTime(int position) {

        switch (position) {
        case Constants.TIME_60_MINUTES_HISTORY_INDEX:  // 60
            this.requestTime = Constants.TIME_60_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_OBSERVED;
            break;
        case Constants.TIME_45_MINUTES_HISTORY_INDEX:  // 45
            this.requestTime = Constants.TIME_45_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_OBSERVED;
            break;
        case Constants.TIME_30_MINUTES_HISTORY_INDEX:  // 30
            this.requestTime = Constants.TIME_30_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_OBSERVED;
            break;
        case Constants.TIME_15_MINUTES_HISTORY_INDEX:  // 15
            this.requestTime = Constants.TIME_15_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_OBSERVED;
            break;
        case Constants.TIME_00_MINUTES_HISTORY_INDEX:  // Now
            this.requestTime = Constants.TIME_00_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_OBSERVED;
            break;
        case Constants.TIME_30_MINUTES_FORECAST_INDEX:  // +30
            this.requestTime = Constants.TIME_30_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_FORECAST;
            break;
        case Constants.TIME_60_MINUTES_FORECAST_INDEX:  // +60
            this.requestTime = Constants.TIME_60_MINUTES_VALUE;
            this.requestType = Constants.CELL_TYPE_FORECAST;
            break;
        }

        if (lastDateTimeObserved!=null) {

            if (requestType == Constants.CELL_TYPE_OBSERVED) {
                setDateTimeLabel(
                        new Date(lastDateTimeObserved.getTime() - (requestTime * 60000))
                );
            } else {
                setDateTimeLabel(
                        new Date(lastDateTimeObserved.getTime() + (requestTime * 60000))
                );
            }
        }
    }

    /**
     * Slides the legend out if it is shown and in otherwise; while a slide is running, another
     * call does nothing. The legend is brought to the front when the slide starts, so it is drawn
     * above the map.
     */
    private void toggleLegend() {

        if (legendContainer.isShown()) {

            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_up_out_of_the_screen);
            slideUp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    animatingLegend = true;
                    legendContainer.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    legendContainer.setVisibility(View.INVISIBLE);
                    animatingLegend = false;
                }
            });

            if (!animatingLegend) {
                this.legendContainer.startAnimation(slideUp);
            }

        } else {

            Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down_from_the_top);
            slideDown.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    animatingLegend = true;
                    legendContainer.bringToFront();
                    legendContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animatingLegend = false;
                }
            });

            if (!animatingLegend) {
                this.legendContainer.startAnimation(slideDown);
            }
        }
    }

    /**
     * Play button click handler: it starts or stops the animation depending on the current flag.
     */
    View.OnClickListener animationToggle = new View.OnClickListener() {

        @Override
        public void onClick(View animationBtn) {

            if (animation) {
                stopAnimation();
            } else {
                startAnimation();
            }
        }
    };

    /**
     * Sets the animation flag, turns the radar overlay off (inside the branch the flip always
     * yields false) and shows the pause icon. It then fits the camera to the area square and
     * requests the current instant with _fromUser false, so that updateDataOnTheMap schedules the
     * first step. currentArea must be set.
     */
    private void startAnimation() {

        animation = true;
        timeSelector.setAnimation(true);
        if (this.mSharedPrefsHelper.getShowRadarOverlay()) {

            mSharedPrefsHelper.setShowRadarOverlay(
                    mSharedPrefsHelper.getShowRadarOverlay() ? false : true
            );
            checkRadarOverlayMapButton(mSharedPrefsHelper.getShowRadarOverlay());
            toggleRadarOverlayLegend();
        }

        playBtn.hide();
        playBtn.setImageResource(R.drawable.ic_pause_white_36dp);
        playBtn.show();

        timeSelector.setProgress(timeSelector.getProgress());

        LatLngBounds bounds = convertCenterAndRadiusToBounds(
                currentArea.getCenter(), currentArea.getRadius() * 1000);

        int padding = getResources().getDisplayMetrics().widthPixels * Constants.AREA_RADIUS_PADDING_PERCENT / 100;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cameraUpdate);

        newTimeInstantRequested(timeSelector.getProgress(), false);
    }

    /**
     * Posts one animation step on a new Handler for the calling thread. The step advances the
     * selector by one and requests that instant; when the next position would reach the max, it
     * jumps back to the 60-minute history index. Each request calls back here through
     * updateDataOnTheMap, which forms the loop, and a step does nothing once animation is false.
     */
    private void continueAnimation() {

        Handler handler = new Handler();

        Runnable animationStep = new Runnable() {
            @Override
            public void run() {

                if (animation) {

                    timeSelector.setAnimation(true);
                    int timePosition = timeSelector.getProgress();
                    timePosition++;
                    if (timePosition < timeSelector.getMax()) {

                        timeSelector.setProgress(timePosition);
                        newTimeInstantRequested(timePosition, false);

                    } else {

                        timeSelector.setProgress(Constants.TIME_60_MINUTES_HISTORY_INDEX);
                        newTimeInstantRequested(Constants.TIME_60_MINUTES_HISTORY_INDEX, false);
                    }
                }
            }
        };

        // From 'now' onward the delay is doubled: with a speed of 500 ms, history steps wait 500
        // ms and the later ones 1000 ms.
        int animationSpeed = mSharedPrefsHelper.getAnimationSpeed();
        // Dall'istante "adesso" in poi il ritardo è doppio
        handler.postDelayed(animationStep, timeSelector.getProgress() >= Constants.TIME_00_MINUTES_HISTORY_INDEX ? 2*animationSpeed : 1*animationSpeed);
    }

    /**
     * Shows the play icon and clears the flags; a step that is already posted finds animation
     * false and stops.
     */
    private void stopAnimation() {

        playBtn.hide();
        playBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        playBtn.show();

        animation = false;
        timeSelector.setAnimation(false);
    }

    /**
     * A null date clears the label.
     */
    private void setDateTimeLabel(Date date) {

        TextView datetimeTV = (TextView) findViewById(R.id.datetime_label);
        if (date!=null) {
            datetimeTV.setText(timeValuesHelper.getDateTimeString(date));
        } else {
            datetimeTV.setText("");
        }
    }

    /**
     * VISIBLE fades out the refresh indicator, shows play and moves the selector to its start
     * position. INVISIBLE only hides play, and any other value changes nothing.
     */
    private void togglePlayButton(int visibility, boolean enabled) {

        switch (visibility) {
            case View.VISIBLE:
                refreshIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                refreshIcon.setVisibility(View.INVISIBLE);

                playBtn.show();
                timeSelector.setProgress(Constants.TIME_SELECTOR_START_MOMENT);
                break;

            case View.INVISIBLE:

                playBtn.hide();
                break;
        }
    }

    /**
     * Replaces the time selector and its legend with a coloured message bar and fades out the
     * refresh indicator.
     */
    private void showBottomBarMessage(String text, int color) {

        RelativeLayout timeSelectorLegend = (RelativeLayout) findViewById(R.id.time_selector_legend_container);
        RelativeLayout timeSelectorContainer = (RelativeLayout) findViewById(R.id.time_selector_view);

        timeSelectorContainer.setBackgroundColor(color);
        TextView noEventsMessage = (TextView) findViewById(R.id.no_events_message);
        noEventsMessage.setText(text);

        refreshIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        refreshIcon.setVisibility(View.INVISIBLE);
        timeSelector.setVisibility(View.INVISIBLE);
        timeSelectorLegend.setVisibility(View.INVISIBLE);
        noEventsMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the selector and its legend on the primary colour and shows the refresh indicator
     * while play stays hidden.
     */
    private void hideBottomBarMessage() {

        RelativeLayout timeSelectorLegend = (RelativeLayout) findViewById(R.id.time_selector_legend_container);
        TextView noEventsMessage = (TextView) findViewById(R.id.no_events_message);

        RelativeLayout timeSelectorContainer = (RelativeLayout) findViewById(R.id.time_selector_view);
        timeSelectorContainer.setBackgroundResource(R.color.colorPrimary);

        noEventsMessage.setVisibility(View.INVISIBLE);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        togglePlayButton(View.INVISIBLE, false);
        timeSelector.setVisibility(View.VISIBLE);
        timeSelectorLegend.setVisibility(View.VISIBLE);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {

        // Returns true only for SUCCESS. A recoverable problem shows Google's fix dialog; any
        // other problem finishes the activity.
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("TAG", "This device is not supported.");
                finish();
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Returns '' when no ID is stored or when the stored app version differs from the current
        // versionCode: a stored 5 against a current 6 gives ''.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i("StormTest.Tag.Debug", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("StormTest.Tag.Debug", "App version changed.");
            return "";
        } else {
            Log.i("StormTest.Tag.Debug", "regId found for app version " + currentVersion +  " (" + registrationId + ")");
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saves the ID together with the current versionCode so that getRegistrationId can detect
        // app updates; apply writes in the background.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("StormTest.Tag.Debug", "Saving regId on app version " + appVersion +  " (" + regId + ")");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Removes the stored registration ID if the app version has changed.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void unstoreRegistrationId(Context context, String regId) {
        // Removes the stored ID and version only when the stored version differs from the current
        // one, so right after storeRegistrationId nothing is removed. commit writes synchronously
        // on the calling thread.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        if (appVersion != prefs.getInt("appVersion", -1)) {
            Log.i("StormTest.Tag.Debug", "Removing regId for app version " + appVersion +  " (" + regId + ")");
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("registration_id");
            editor.remove("appVersion");
            editor.commit();
        } else {
            Log.i("StormTest.Tag.Debug", "App non aggiornata. Non serve richiedere un nuovo registrationID a Google");
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final ArrayList<Area> _areas) {

        // Runs on an AsyncTask background thread. It unregisters from GCM, revokes the ID on the
        // backend and unstores it, then registers again, sends the areas and stores the new ID. An
        // IOException from GCM marks the update as pending for the next onCreate.
        new AsyncTask<Void, Void, String>() {

             @Override
             protected String doInBackground(Void... params) {

                 String msg = "";

                 try {
                     if (gcm == null) {
                         gcm = GoogleCloudMessaging.getInstance(context);
                     }
                     // The comparison of two equal string constants is true, so the unregister
                     // steps run before every registration.
                     if ("std".equals("std")) {

                         gcm.unregister();
                         revokeRegistrationIdToBackend();
                         unstoreRegistrationId(context, gcmRegId);
                     }

                     gcmRegId = gcm.register("<GCM_SENDER_ID>");
                     msg = "Device registered, registration ID=" + gcmRegId;

                     sendRegistrationIdToBackend(_areas);
                     storeRegistrationId(context, gcmRegId);

                 } catch (IOException ex) {

                     msg = "Error :" + ex.getMessage();
                     // Segno la registrazione come da ripetere
                     mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);
                 }
                 return msg;
             }

             @Override
             protected void onPostExecute(String msg) {

                 Log.d("StormTest.Tag.Debug", "New client ID: " + msg);

             }
         }.execute(null, null, null);
    }

    // Invia al server il registrationID GCM insieme alle aree con notifica attiva
    private void sendRegistrationIdToBackend(ArrayList<Area> _areas) {

        // Called from the background task. Each area becomes a JSON object with address,
        // coordinates, radius and minimum notification level, and the array is URL-encoded into
        // the query string of a POST with no body. Any URL, protocol or I/O failure sets the
        // pending flag so that the next onCreate retries.
        Log.i("StormTest.Tag.Debug", "Sending regId to server (" + getRegistrationId(context) + ")");

        try {
            // Preparo le variabili da inserire nel messaggio POST
            JSONArray jAreas = new JSONArray();
            for (Area a : _areas) {
                JSONObject jArea = new JSONObject();
                try {
                    jArea.put("addr", a.getAddress());
                    jArea.put("lat", a.getLatitude());
                    jArea.put("lng", a.getLongitude());
                    jArea.put("rad", a.getRadius());
                    jArea.put("min_level", a.getNotification());
                    // An area that fails to serialise is left out while the others are still sent.
                    jAreas.put(jArea);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("StormTest.Tag.Debug", "jAreas: " + jAreas.toString());

            URL url = new URL("http://backend.example/StormGCM/registerClient"
                    + "?registrationId=" + gcmRegId
                    + "&deviceId=" + android_device_uuid
                    + "&areas=" + URLEncoder.encode(jAreas.toString(), "utf-8")
            );
            Log.d("StormTest.Tag.Debug", "url: " + url.toString());
            // Network calls are not allowed on Android's main thread; this runs on
            // registerInBackground's worker thread, and getResponseCode is what sends the request.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            Log.d("StormTest.Tag.Debug", "Response code: " + conn.getResponseCode());
            Log.d("StormTest.Tag.Debug", "Response message: " + conn.getResponseMessage());

            InputStream in = new BufferedInputStream(conn.getInputStream());
            String result = readStream(in);

            Log.d("StormTest.Tag.Debug", "Response body: " + result);

            conn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();

            // Mantengo il flag per l'update della registrazione da mandare al server "a true" in modo da riprovare ad aggiornare la registrazione
            mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);

        } catch (ProtocolException e) {
            e.printStackTrace();

            // Mantengo il flag per l'update della registrazione da mandare al server "a true" in modo da riprovare ad aggiornare la registrazione
            mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);
        } catch (IOException e) {
            e.printStackTrace();

            // Mantengo il flag per l'update della registrazione da mandare al server "a true" in modo da riprovare ad aggiornare la registrazione
            mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);
        }
    }

    /**
     * Background task: it unregisters from GCM, revokes the ID on the backend and removes the
     * stored ID when the version changed. An IOException from GCM sets the pending flag.
     */
    private void unregisterInBackground() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();
                    msg = "Device unregistered!";

                    revokeRegistrationIdToBackend();
                    unstoreRegistrationId(context, gcmRegId);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // Segno la registrazione come da ripetere
                    mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                Log.d("StormTest.Tag.Debug", "Removed registration ID: " + gcmRegId + "\n");

            }
        }.execute(null, null, null);
    }

    // Revoca sul server il registrationID GCM
    private void revokeRegistrationIdToBackend() {

        // Tells the backend to drop this device's registration, only when an ID is known; a
        // failure sets the pending flag.
        Log.i("StormTest.Tag.Debug", "Unregistering regId from server (" + getRegistrationId(context) + ")");

        if (!gcmRegId.isEmpty()) {

            try {
                URL url = new URL("http://backend.example/StormGCM/unregisterClient"
                        + "?registrationId=" + gcmRegId
                        + "&deviceId=" + android_device_uuid
                );
                Log.i("StormTest.Tag.Debug", "URL: " + url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                Log.d("StormTest.Tag.Debug", "Response code: " + conn.getResponseCode());
                Log.d("StormTest.Tag.Debug", "Response message: " + conn.getResponseMessage());

                InputStream in = new BufferedInputStream(conn.getInputStream());
                String result = readStream(in);

                Log.d("StormTest.Tag.Debug", "Response body: " + result);

                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();

                // Mantengo il flag per l'update della registrazione da mandare al server "a true" in modo da riprovare ad aggiornare la registrazione
                mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);

            } catch (ProtocolException e) {
                e.printStackTrace();

                // Mantengo il flag per l'update della registrazione da mandare al server "a true" in modo da riprovare ad aggiornare la registrazione
                mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);
            } catch (IOException e) {
                e.printStackTrace();

                // Mantengo il flag per l'update della registrazione da mandare al server "a true" in modo da riprovare ad aggiornare la registrazione
                mSharedPrefsHelper.setGcmRegistrationUpdatePending(true);
            }
        }
    }

    // ToDo: spostare questa funzione in una Utils
    private String readStream(InputStream stream) {

        // Reads the stream one byte at a time until -1 and decodes the bytes with the platform's
        // default charset; an I/O error gives ''.
        String result = "";

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            int i = stream.read();
            while (i != -1) {
                byteStream.write(i);
                i = stream.read();
            }

            result = byteStream.toString();

        } catch (java.io.IOException e) {
            // in caso di errore restituisco la stringa vuota
        }

        return result;
    }

    /**
     * Registers with the areas that have notifications, or unregisters when there are none; both
     * run in the background.
     */
    public void updateNotificationsStatus() {

        // Mi faccio dire se c'è qualche area con le notifiche abilitate.
        AreasDataSource areasDS = new AreasDataSource(context);
        ArrayList<Area> areasWithNotification = areasDS.getAreasWithNotifications();

        // Aggiorno la notifica sul server
        if (areasWithNotification != null && !areasWithNotification.isEmpty()) {

            registerInBackground(areasWithNotification);
        } else {

            unregisterInBackground();

        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Returns the app's versionCode and turns a missing package into a RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the SharedPreferences
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Uses the activity's private preferences file, named after this class.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Copies the app's datastorage.db to the root of external storage through a FileChannel
     * transfer and shows a toast; any exception is only printed.
     */
    private void exportDB(){
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        FileChannel source=null;
        FileChannel destination=null;
        String currentDBPath = "/data/"+ "it.csp.temporalert" +"/databases/" + "datastorage.db";
        String backupDBPath = "datastorage.db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd, backupDBPath);
        try {
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            Toast.makeText(this, "DB Exported!", Toast.LENGTH_LONG).show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    public void selectNewArea(int _idx) {

        Log.d("StormTest.Tag.Debug", "Select new Area");
    }


    /**
     * Places the image over fixed radar bounds at 50% transparency. With the setting off it only
     * removes an existing overlay. Otherwise it replaces the overlay and adds a grey world polygon
     * with a hole at the radar bounds, dimming everything outside. An OutOfMemoryError shows a
     * dialog whose OK removes the overlay and hides the legend.
     */
    public void showRadarOverlay(Bitmap _img) {

        try {
        if (mMap != null) {

          LatLngBounds radarPiemonteBound = new LatLngBounds(
                  new LatLng(Constants.RADAR_OVERLAY_SOUTH,Constants.RADAR_OVERLAY_WEST),
                  new LatLng(Constants.RADAR_OVERLAY_NORTH,Constants.RADAR_OVERLAY_EAST)
          );

          GroundOverlayOptions radarPiemonteBoundOptions = new GroundOverlayOptions()
                  .image(BitmapDescriptorFactory.fromBitmap(_img))
                  .positionFromBounds(radarPiemonteBound)
                  .transparency(0.5f);

          if (radarPiemonteBoundOptions != null) {

              if (!mSharedPrefsHelper.getShowRadarOverlay()) { // possibile se viene ripulita la pagina

                  // Pulisco la mappa dall'immagine radar
                  if (radarOverlay!=null && radarOverlay.isVisible()) {
                      try {
                          radarOverlay.remove();
                      } catch (IllegalArgumentException e) {
                          Log.i("StormTest.Tag.Debug", "[updateDataOnTheMap] Exception removing radarOverlay", e);
                      }
                  }

                  mSharedPrefsHelper.setShowRadarOverlay(false);
              } else {

                  if (radarOverlay!=null && radarOverlay.isVisible()) {
                      try {
                          radarOverlay.remove();
                      } catch (IllegalStateException e) {
                          Log.w("StormTest.Tag.Debug", "Errore durante la rimozione dell'overlay radar. Non era visibile?");
                      } catch (IllegalArgumentException e) {
                          Log.i("StormTest.Tag.Debug", "[updateDataOnTheMap] Exception removing radarOverlay", e);
                      }
                  }
                  radarOverlay = mMap.addGroundOverlay(radarPiemonteBoundOptions);

                  // Define whole world
                  float delta = 0.1f;
                  // Most points of the world outline stay 0.1 degrees inside the poles and the
                  // ±180 meridian.
                  List<LatLng> wholeWorldPoints = Arrays.asList(
                          new LatLng(90.0, -180.0), new LatLng(-90.0f+delta, -180.0f+delta),
                          new LatLng(-90.0f+delta, 0.0),
                          new LatLng(-90.0f+delta, 180.0f-delta),
                          new LatLng(0.0, 180.0f-delta), new LatLng(90.0f-delta, 180.0f-delta),
                          new LatLng(90.0f-delta, 0.0),
                          new LatLng(90.0f-delta, -180.0f+delta), new LatLng(0.0, -180.0f+delta));

                  // Oscuro tutto il mondo tranne l'area coperta dal radar
                  mMap.addPolygon(new PolygonOptions()
                          .addAll(wholeWorldPoints)
                          // Add a second list - create a hole in the shape
                          .addHole(Arrays.asList(
                                  new LatLng(Constants.RADAR_OVERLAY_SOUTH,Constants.RADAR_OVERLAY_WEST),
                                  new LatLng(Constants.RADAR_OVERLAY_SOUTH,Constants.RADAR_OVERLAY_EAST),
                                  new LatLng(Constants.RADAR_OVERLAY_NORTH,Constants.RADAR_OVERLAY_EAST),
                                  new LatLng(Constants.RADAR_OVERLAY_NORTH,Constants.RADAR_OVERLAY_WEST),
                                  new LatLng(Constants.RADAR_OVERLAY_SOUTH,Constants.RADAR_OVERLAY_WEST)
                          ))
                          .fillColor(Color.argb(128, 180, 180, 180))).setStrokeWidth(0.0f);
                  // The grey polygon is not kept in a field; mMap.clear in updateDataOnTheMap
                  // removes it.
                  mSharedPrefsHelper.setShowRadarOverlay(true);
              }

          }

          // Flipped on every call that reaches a map, whether or not an image was added.
          radar_overlay_visible = !radar_overlay_visible;
        } else {
          mSharedPrefsHelper.setShowRadarOverlay(false);
        }
        } catch (java.lang.OutOfMemoryError e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(Html.fromHtml(
                    "Il dispositivo non dispone di memoria sufficiente per effettuare l'operazione richiesta." +
                    "<br>Se il problema si ripresenta provare a chiudere eventuali applicazioni aperte " +
                    "o a riavviare il terminale."));
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pulisco la mappa dall'immagine radar
                    if (radarOverlay!=null && radarOverlay.isVisible()) {
                        try {
                            radarOverlay.remove();
                        } catch (IllegalStateException e) {
                            Log.w("StormTest.Tag.Debug", "Errore durante la rimozione dell'overlay radar. Non era visibile?");
                        } catch (IllegalArgumentException ex) {
                            Log.i("StormTest.Tag.Debug", "[updateDataOnTheMap] Exception removing radarOverlay", ex);
                        }
                    }
                    checkRadarOverlayMapButton(false);
                    findViewById(R.id.radar_overlay_legend).setVisibility(View.GONE);
                    radar_overlay_visible = false;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Green icon for on, grey for off.
     */
    public void checkRadarOverlayMapButton(boolean _value) {

        ImageButton radarButton = (ImageButton) findViewById(R.id.radar_overlay_map_btn);

        if (_value) {
            radarButton.setImageResource(R.drawable.ic_radar_green_36dp);
        } else {
            radarButton.setImageResource(R.drawable.ic_radar_grey_36dp);
        }
    }

    /**
     * When the setting is on it shows the legend that matches the overlay type and replays the
     * scale-in on each call. When off, it scales the legend out and hides it, but only if it is
     * visible. The result follows the setting, not the legend's current state.
     */
    public void toggleRadarOverlayLegend() {

        final CardView radarOverlayLegend = (CardView) findViewById(R.id.radar_overlay_legend);
        LinearLayout legend_ist = (LinearLayout) findViewById(R.id.radar_overlay_legend_ist);
        LinearLayout legend_pioggia_neve = (LinearLayout) findViewById(R.id.radar_overlay_legend_pioggia_neve);

        if (mSharedPrefsHelper.getShowRadarOverlay()) {

            if (mSharedPrefsHelper.getRadarOverlayType().equals("ist")) {
                legend_ist.setVisibility(View.VISIBLE);
                legend_pioggia_neve.setVisibility(View.GONE);
            } else {
                legend_ist.setVisibility(View.GONE);
                legend_pioggia_neve.setVisibility(View.VISIBLE);
            }


            final Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_in_from_right);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    radarOverlayLegend.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

            });
            radarOverlayLegend.startAnimation(anim);

        } else {

            if (radarOverlayLegend.getVisibility() == View.VISIBLE) {

                final Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_out_to_right);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        radarOverlayLegend.setVisibility(View.GONE);
                    }
                });
                radarOverlayLegend.startAnimation(anim);
            }
        }
    }

    /**
     * Returns the square that circumscribes a circle of the given radius in metres: its corners
     * lie radius × √2 from the centre at bearings 225° (south-west) and 45° (north-east). For
     * 10,000 m the corners are 14,142 m away, which is 10 km south and west and 10 km north and
     * east.
     */
    public LatLngBounds convertCenterAndRadiusToBounds(LatLng center, double radius) {

        LatLng southwest = SphericalUtil.computeOffset(center, (Math.sqrt(2.0) * radius), 225.0);
        LatLng northeast = SphericalUtil.computeOffset(center, (Math.sqrt(2.0) * radius), 45.0);

        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Static and built on the shared mToast. Appending reads the current text from the first child
     * of the toast's view and adds the message on a new line; otherwise the text is replaced.
     * Every call in this class passes false.
     */
    public static void showOrAppendToast(String _message, boolean _append) {

        if (_append)  {
            Log.d("StormTest.Tag.Debug", "Toast già visualizzato: appendo");

            LinearLayout toastLayout = (LinearLayout) mToast.getView();
            View messageView = toastLayout.getChildAt(0);

            String text = ((TextView)messageView).getText().toString();
            text = text.concat("\n" + _message);
            mToast.setText(text);

        } else {

            Log.d("StormTest.Tag.Debug", "Toast non visualizzato: visualizzo");
            mToast.setText(_message);
        }
        mToast.show();
        mToast.show();

    }
}
