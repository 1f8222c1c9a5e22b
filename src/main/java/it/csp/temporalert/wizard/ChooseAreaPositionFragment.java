/*
 * Lets the user choose where a new area is placed, in one of three ways: a city name from an
 * autocomplete list, a point picked in the ChooseAreaPositionOnMap activity, or the device's
 * current location. Location fixes come from fused Google Play services updates and from
 * LocationManager last-known or single-update requests. They are stored in currentLocation and
 * then reverse geocoded on a worker thread. Geocoding uses the platform Geocoder. After it reports
 * "Service not Available", a preference flag switches this and later lookups to the Google Maps
 * geocoding web API. Worker threads post their results to a GeocoderHandler, which updates the
 * address label, the coverage panel and the current-location button, or completes the step through
 * WizardActivity.firstStepCompleted. The MapView is only a preview and needs the fragment's
 * lifecycle calls forwarded to it.
 */
package it.csp.temporalert.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.software.shell.fab.ActionButton;

import it.csp.temporalert.Area;
import it.csp.temporalert.Constants;
import it.csp.temporalert.R;
import it.csp.temporalert.Result;
import it.csp.temporalert.Utils;
import it.csp.temporalert.help.HelpActivity;
import it.csp.temporalert.helpers.SharedPreferencesHelper;
import it.csp.temporalert.helpers.WebServiceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself receives the GoogleApiClient connection callbacks and the fused location
 * updates, because it passes itself as the listener in onCreateView and onConnected. The geocoding
 * worker threads read geoCoder, mSharedPrefsHelper and the province lists and call
 * isCoveredByRadar. All view changes that follow a lookup are posted back through GeocoderHandler.
 */
public class ChooseAreaPositionFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /*
     * Define a request code to send to Google Play services This code is
     * returned in Activity.onActivityResult
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * These values are used as Message.what codes. The name worker sends 2, the coordinate worker
     * sends 3, and GeocoderHandler switches on them; any other code, including 0, falls to its
     * default branch and changes nothing.
     */
    private static final int SELECT_LOCATION_ON_MAP = 1;
    private static final int SELECT_LOCATION_BY_NAME = 2;
    private static final int SELECT_LOCATION_BY_CURRENT_POSITION = 3;

    private static final int MIN_DISTANCE = 1000;
    private static final int MIN_TIME = 400;

    // Shared so that only one geocoding error dialog is shown at a time
    private static AlertDialog.Builder dlgAlert = null;

    /**
     * A new request is built on each onConnected. Because onStart connects again after every
     * onStop disconnect, each visible period registers its own request.
     */
    private LocationRequest mLocationRequest;
    /**
     * The last fix accepted by this fragment. It is written by the fused listener, locList, the
     * location button, setUpMapIfNeeded and updateLocation, and it is the reference for the 500 m
     * cell comparison that decides whether a new fix is geocoded again.
     */
    Location currentLocation;
    /**
     * Stays null until setUpMapIfNeeded gets it from mMapView. updateLocation and locList call
     * animateCamera on it directly, so they rely on that setup having succeeded.
     */
    private GoogleMap mMap;

    MapView mMapView;
    /**
     * gpsTV starts red and turns green as soon as any fix is received; nothing in this class turns
     * it red again.
     */
    TextView gpsTV, coordsTV, addressTV;

    /**
     * Suggestions come from the cities_list array. Choosing one starts an asynchronous name lookup
     * through getLocationByName.
     */
    AutoCompleteTextView autoCompView;
    Button cancel_btn;

    ArrayList<Thread> geocoderThreads;
    /**
     * Progress panel: it is shown when a name lookup starts and hidden when the what=2 message for
     * that lookup reaches GeocoderHandler.
     */
    RelativeLayout geocodingPanel;
    /**
     * Holds the last Area handed to firstStepCompleted, whichever of the three ways produced it.
     */
    Area mArea;

    /**
     * Two parallel province lists, one of codes and one of names. isCoveredByRadar accepts an
     * address when its last word matches an entry in either list.
     */
    List<String> provincesList;
    List<String> provinceNamesList;

    /**
     * A single panel shared by several messages: location services disabled, geocoding network
     * error, area out of coverage. Each caller sets the text before making the panel visible, and
     * clicking the panel opens HelpActivity.
     */
    private LinearLayout areaValidPanel;
    private TextView areaValidMessage;
    /**
     * GeocoderHandler changes the look, the activated state and the click listener of this button
     * together. An orange button has a null listener, so it cannot complete the step.
     */
    private ActionButton useCurrentLocationFAB;

    /**
     * Stays true until locList receives its first fix. While it is true, setUpMapIfNeeded centres
     * the map, and locList only moves the camera without completing the step.
     */
    boolean firstTime = true;
    /**
     * Not used: each geocoding worker thread keeps its own flag and sends it in the message bundle,
     * which the handler reads.
     */
    boolean areaValid = false;

    /**
     * The application context, used for intents, toasts, preferences and map initialisation. It
     * stays valid after the activity is gone, but the fragment still uses getActivity() where an
     * activity is required.
     */
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built with the activity and the default locale. It is called both on the main thread
     * (getPositionAddress) and on the worker threads.
     */
    Geocoder geoCoder;
    /**
     * Set by setUpMapIfNeeded and updateLocation; the button listener and onDestroy fetch their
     * own LocationManager instance instead.
     */
    private LocationManager locationManager;

    /**
     * Holds the "use alternative geocoding" flag. The workers set it to true when the Geocoder
     * reports "Service not Available", and nothing in this class sets it back. From then on every
     * lookup here goes straight to the web API.
     */
    private SharedPreferencesHelper mSharedPrefsHelper = null;

    /**
     * Opens the map picker for a result. The chosen point comes back in onActivityResult under
     * SELECT_NEW_LOCATION_ON_MAP_REQUEST. This listener is removed while a name lookup runs and
     * put back by the OK button of the not-covered dialog.
     */
    View.OnClickListener getLocationByMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ChooseAreaPositionOnMap.class);
            ChooseAreaPositionFragment.this.startActivityForResult(intent, Constants.SELECT_NEW_LOCATION_ON_MAP_REQUEST);
        }
    };

    View.OnClickListener getLocationByMap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ChooseAreaPositionOnMap.class);
            ChooseAreaPositionFragment.this.startActivityForResult(intent, Constants.SELECT_NEW_LOCATION_ON_MAP_REQUEST);
        }
    };

    /**
     * No arguments are set; all state is built in onCreateView.
     */
    public static ChooseAreaPositionFragment newInstance() {
        return new ChooseAreaPositionFragment();
    }

    /**
     * Wires the views, the location client, the map and the autocomplete. The order matters:
     * setUpMapIfNeeded can write to addressTV, gpsTV, coordsTV and the message panel, so those
     * views are looked up before it is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_wizard_step_1c, container, false);

        mContext = getActivity().getApplicationContext();

        /** SHARED PREFS MANAGER */
        mSharedPrefsHelper = new SharedPreferencesHelper(mContext);

        // Threads for geocoding
        geocoderThreads = new ArrayList<>();

        geocodingPanel = rootView.findViewById(R.id.geocoding_panel);

        // The client is only built here. onStart connects it, and onConnected registers the fused
        // location request.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        geoCoder = new Geocoder(getActivity(), Locale.getDefault());

        mContext = getActivity().getApplicationContext();

        // Display connected text
        gpsTV = rootView.findViewById(R.id.gps_status);
        gpsTV.setTextColor(Color.RED);

        // Getting reference to TextView tv_address
        addressTV = rootView.findViewById(R.id.location_address);

        // Getting reference to TextView with Coords
        coordsTV = rootView.findViewById(R.id.location_coords);

        // Getting refecence to list of provinces of covered (populated) areas
        provincesList = Arrays.asList(getResources().getStringArray(R.array.province_list));
        // Both arrays are read once. Arrays.asList gives fixed-size lists, which is enough because
        // they are only searched.
        provinceNamesList = Arrays.asList(getResources().getStringArray(R.array.province_name_list));

        useCurrentLocationFAB = rootView.findViewById(R.id.use_current_location);
        // The button starts inactive. It becomes green and active only after a coordinate lookup
        // finds a covered area, or after updateLocation finds a last-known fix.
        useCurrentLocationFAB.setActivated(false);
        useCurrentLocationFAB.setOnClickListener(getLocationByPosition);

        areaValidPanel = rootView.findViewById(R.id.message_panel);
        // The panel stays hidden until a location or geocoding problem needs explaining.
        areaValidPanel.setVisibility(View.GONE);
        areaValidPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent(mContext, HelpActivity.class);
                ChooseAreaPositionFragment.this.startActivityForResult(helpIntent, Constants.TUTORIAL_REQUEST);
            }
        });

        areaValidMessage = rootView.findViewById(R.id.message_text);
        // This is the default text. setUpMapIfNeeded and GeocoderHandler replace it before showing
        // the panel.
        areaValidMessage.setText(Html.fromHtml(getString(R.string.current_location_out_of_coverage)));

        new SharedPreferencesHelper(mContext);

        /** GOOGLE MAPS INITIALIZATION */

        mMapView = rootView.findViewById(R.id.mapView);
        // MapView needs onCreate forwarded before getMap() is used. onResume, onPause, onDestroy
        // and onLowMemory below forward the rest of the lifecycle.
        mMapView.onCreate(savedInstanceState);

        mMapView.setOnClickListener(getLocationByMapListener);
        // setUpMapIfNeeded disables all map gestures, so the map is a static preview. Taps are
        // caught by this overlay, which opens the full-screen picker just as
        // getLocationByMapListener does.
        View mapOverlayPanel = rootView.findViewById(R.id.mapOverlayPanel);
        mapOverlayPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, ChooseAreaPositionOnMap.class);
                ChooseAreaPositionFragment.this.startActivityForResult(intent, Constants.SELECT_NEW_LOCATION_ON_MAP_REQUEST);
            }

        });

        // Initialize Google Maps
        setUpMapIfNeeded();

        /** NAME OF SELECTED LOCATION */

        autoCompView = rootView.findViewById(R.id.search_by_name);
        String[] citiesArray = getResources().getStringArray(R.array.cities_list);
        List<String> citieslist = Arrays.asList(citiesArray);
        // The adapter is backed by a modifiable ArrayList copy of the fixed-size array list.
        ArrayList<String> resultList = new ArrayList<>(citieslist);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item, resultList);
        autoCompView.setAdapter(adapter);
        // Choosing a suggestion starts geocoding of the text in the field; typed text that is
        // never chosen from the list triggers nothing.
        autoCompView.setOnItemClickListener(getLocationByName);

        autoCompView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Runs on every focus change, gained or lost, so the soft keyboard is hidden each
                // time focus moves.
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        });

        // With a threshold of 1, suggestions appear after the first typed character.
        autoCompView.setThreshold(1);

        cancel_btn = rootView.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity, which ends the whole wizard rather than just this
                // step.
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each connect leads to onConnected, which registers a new fused location request with
        // this fragment as listener.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        // After disconnect() is called, the client is considered "dead".
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the map view resumes its rendering together with the fragment.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The map view must be destroyed with the fragment.
        mMapView.onDestroy();
        // A single update asked for locList may still be pending (no fix arrived)
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locList);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Only the map picker result is handled here. Other request codes, such as TUTORIAL_REQUEST
     * from the help panel, fall to the default branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Choose what to do based on the request code
        switch (requestCode) {

            // Location picked on the map by ChooseAreaPositionOnMap
            case Constants.SELECT_NEW_LOCATION_ON_MAP_REQUEST:
                switch (resultCode) {
                    case Activity.RESULT_OK:

                        /** IMPORTED MAP CENTER COORDINATES FROM CHOOSEAREAPOSITIONONMAP ACTIVITY */
                        double newLat = data.getDoubleExtra("lat", 0);
                        double newLng = data.getDoubleExtra("lng", 0);

                        Log.d("StormTest.Tag.Debug", "Coordinate ricevute -- lat: " + newLat + " - long: " + newLng);

                        if ((newLat != 0) && (newLng != 0)) {
                            // Valid coordinates received from the ChooseAreaPositionOnMap activity
                            Address tempAddress = getPositionAddress(newLng, newLat, "X0X0");

                            // A null address means the lookup failed or found nothing, and
                            // getPositionAddress has already shown a toast. The step is completed
                            // without any coverage check on this path.
                            if (tempAddress != null) {
                                mArea = createArea(tempAddress);
                                // Update successful completion of first step
                                ((WizardActivity) getActivity()).firstStepCompleted(mArea);
                            }
                        }

                        break;
                    default:
                }

                break;

            default:
                break;
        }
    }

    /**
     * Runs every time the client connects, so after an onStop/onStart cycle a new request is built
     * and registered. Updates arrive in onLocationChanged below.
     */
    @Override
    public void onConnected(Bundle dataBundle) {

        // Create and set the parameters for the location request used for location updates
        mLocationRequest = LocationRequest.create();

        // Use balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the update interval to 10 seconds
        mLocationRequest.setInterval(10000);

        // Set the fastest update interval to 5 seconds
        mLocationRequest.setFastestInterval(5000);

        // Register the listener with Location Services
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

    }


    /**
     * Nothing is done on suspension; any later reconnection reaches onConnected again.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }


    /**
     * The toast text includes the numeric error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.d("StormTest.Tag.Debug", "GoogleApiClient connection failed");

        String msg = "Connessione a Google Play Services fallita. Codice errore: " + connectionResult.getErrorCode();
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }


    /**
     * Implementation of {@link LocationListener}.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.v("StormTest.Tag.Debug","Location received: " + location.toString());
        // Updates can arrive after the fragment is detached, and getResources() needs it attached.
        if (isAdded()) {
            gpsTV.setTextColor(getResources().getColor(R.color.button_color_green));
            //- Check if the address on screen is different from the one computed for the current location or update only
            //- if the change in position matters (i.e > 500m) or block it updating it
            if (currentLocation == null || addressTV.getText().equals(getResources().getString(R.string.nd)) || addressTV.getText().equals(getResources().getString(R.string.finding_current_location)) ||
                    (Utils.roundCoordTo500m(location.getLatitude()) != Utils.roundCoordTo500m(currentLocation.getLatitude())) ||
                    (Utils.roundCoordTo500m(location.getLongitude()) != Utils.roundCoordTo500m(currentLocation.getLongitude()))) {
                // Reached when there is no current location (the location button found no last
                // fix), when the label still shows a placeholder, or when latitude or longitude
                // falls in a different cell after Utils.roundCoordTo500m. Smaller moves do not
                // trigger a new geocoding.
                Log.v("StormTest.Tag.Debug", "Updating current location & Attempt geocoding...");
                currentLocation = location;
                // Each accepted fix starts its own worker thread with a new handler. Two fixes
                // close together can therefore have lookups running at once, and the labels end up
                // showing whichever finishes last.
                getAddressFromLocationAsync(currentLocation, mContext, new GeocoderHandler());
            }
        }
    }

    /**
     * Decides coverage from the text of one address line, not from coordinates. A null address is
     * never covered, and the name worker relies on this: when areaValid is true, an address object
     * was also put in the bundle.
     */
    public boolean isCoveredByRadar(Address _address) {
        boolean covered = false;

        if (_address != null) {
            String addressLine = _address.getAddressLine((_address.getMaxAddressLineIndex() > 0) ? _address.getMaxAddressLineIndex() - 1 : 0);

            String[] parts = addressLine.split(",");
            if (parts.length > 0) {
                // Only the exact suffix ", Italia" is removed. Example: "…, 00100 Roma RM, Italia"
                // becomes "…, 00100 Roma RM". The line is then split on spaces, and the last word,
                // "RM", is looked up in both province lists.
                addressLine = addressLine.replaceAll(", Italia", "");
                parts = addressLine.split(" ");
                String prov = parts[parts.length - 1];
                if (provincesList.contains(prov) || provinceNamesList.contains(prov)) {
                    covered = true;
                }
            }
        }

        return covered;
    }

    /**
     * This lookup is synchronous: it runs on the caller's thread, which is the main thread for
     * every caller here. Any locationSearched other than "X0X0" is treated as a place name, and
     * the coordinates are then ignored.
     */
    public Address getPositionAddress(double longitude, double latitude, String locationSearched) {
        List<Address> addresses = new ArrayList<>();
        Address addressResult = new Address(Locale.getDefault());

        // If I don't have a valid description of the location searched (parameter "locationSearched"),
        // then I retrieve the address based on geocoding coordinates (parameters "longitude" and "latitude")
        // Otherwise, I retrieve the address based on the description provided by the parameter "locationSearched" (e.g. Roma, Milano, Ostia, ..)
        if (!locationSearched.matches("X0X0")) {
            try {
                // Up to two results are requested, but only the first is returned.
                addresses = geoCoder.getFromLocationName(locationSearched, 2);
            } catch (IOException ex) {
                // After this toast, addresses is still the empty list, so the empty-result toast
                // below is shown as well.
                Toast.makeText(getActivity(), getString(R.string.network_error) + " - " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Coordinates equal to Constants.NO_DOUBLE skip the lookup. addresses then stays empty
            // and the method returns null.
            if ((longitude!=Constants.NO_DOUBLE) && (latitude!=Constants.NO_DOUBLE)) {
                try {
                    addresses = geoCoder.getFromLocation(latitude, longitude, 2);
                } catch (IOException ex) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.network_error) + " - " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // A null or empty result list shows a toast and returns null. Every caller checks for null
        // before creating an Area.
        if (addresses == null || addresses.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.addresses_empty_error), Toast.LENGTH_SHORT).show();
            addressResult = null;
        } else if (addresses.size() > 0) {
            addressResult = addresses.get(0);
        }

        return addressResult;
    }

    public Area createArea(Address address) {
        // Every area starts with the default radius, a placeholder name and notifications off. The
        // Area constructor receives the address object as it is.
        return new Area(address,Constants.DEFAULT_RADIUS,"nome_non_inserito",Constants.NOTIFICATION_NO);
    }

    /*
     * Listener for the selection of a location name in the AutoCompleteTextView.
     * It starts an asynchronous geocoding of the selected name.
     */
    AdapterView.OnItemClickListener getLocationByName = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

            AutoCompleteTextView locationSearched_TV = getActivity().findViewById(R.id.search_by_name);
            String locationSearched = locationSearched_TV.getText().toString();

            // The argument is a regular expression, and the empty pattern matches only an empty
            // string, so this is an emptiness test.
            if (locationSearched.matches("")) {
                Toast.makeText(getActivity(),getString(R.string.location_name_error), Toast.LENGTH_SHORT).show();
            } else {

                Log.d("StormTest.Tag.Debug", "[AutoCompleteTextView] selected location: " + locationSearched + " --> Attempting geocoding...");

                // Show progress
                geocodingPanel.setVisibility(View.VISIBLE);
                autoCompView.setEnabled(false);
                cancel_btn.setEnabled(false);

                // Disable listeners on the map to avoid concurrency with the geocoding task and to improve performance
                mMapView.setOnClickListener(null);
                mMapView.setClickable(false);
                useCurrentLocationFAB.setOnClickListener(null);

                // A new GeocoderHandler is created on the main thread, so its handleMessage runs
                // on the main thread even though the lookup runs on a worker.
                getAddressFromLocationNameAsync(locationSearched, mContext, new GeocoderHandler());

            }

        }

    };

    /*
     * Listener for the "use current location" button.
     * It takes the last known location of the device and computes its address;
     * if no location is known yet, it requests a single location update.
     */
    View.OnClickListener getLocationByPosition = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            Address tempAddress = null;

            if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {

                /** Instatiate a Location Manager */
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();

                /** Find best provider */
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setSpeedRequired(false);

                /** Get the name of the best provider */
                String provider = locationManager.getBestProvider(criteria, true);

                /** Get Current Location */
                if(provider != null) {
                    // When provider is null, currentLocation is not overwritten, so a fix stored
                    // earlier by the fused listener or by setUpMapIfNeeded is still used below.
                    currentLocation = locationManager.getLastKnownLocation(provider);
                } else {
                    Log.d("StormTest.Tag.Debug", "Provider is NULL --> impossibile localizzare il terminale");
                }

                // If I have a most recent, valid location then I compute the address for its coordinates
                if (currentLocation != null) {
                    tempAddress = getPositionAddress(currentLocation.getLongitude(), currentLocation.getLatitude(), "X0X0");
                } else if (provider!=null) {
                    /* Retrieve current location --> AUTONOMOUS GEOCODING */
                    locationManager.requestSingleUpdate(provider, locList,null);
                }

                // tempAddress is still null when a single update was requested, so the step is
                // completed later, in locList, if at all.
                if (tempAddress != null) {
                    mArea = createArea(tempAddress);

                    // Update successful completion of first step
                    ((WizardActivity) getActivity()).firstStepCompleted(mArea);
                }

            }
        }
    };


    /**
     * Define the listener for Single Update Location Request
     */
    android.location.LocationListener locList = new android.location.LocationListener()
    {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.d("StormTest.Tag.Debug","SingleUpdateRequest: Status changed");
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.d("StormTest.Tag.Debug","SingleUpdateRequest: Provider enabled");
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.d("StormTest.Tag.Debug","SingleUpdateRequest: Provider disabled");
        }

        // The address is looked up synchronously before the firstTime check. On the first fix only
        // the camera moves; the address completes the step only from the second fix on.
        @Override
        public void onLocationChanged(Location location)
        {
            //-- Update GUI
            if (isAdded()) {
                Address tempAddress = getPositionAddress(location.getLongitude(), location.getLatitude(), "X0X0");


                // firstTime is shared with setUpMapIfNeeded and is cleared only here, so just the
                // first fix received by this listener is used to centre the map.
                if (firstTime) {
                    // Moving camera to last known location
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Constants.DEFAULT_ZOOM_LEVEL_DURING_ANIMATION);
                    mMap.animateCamera(cameraUpdate);
                    firstTime = false;
                } else {
                    if (tempAddress != null) {
                        mArea = createArea(tempAddress);

                        // Update successful completion of first step
                        ((WizardActivity) getActivity()).firstStepCompleted(mArea);
                    }
                }

                // Update location only if it is changed
                //-- Check if the address on screen is different from the one computed for the current location or update only
                //-- if the change in position matters (i.e > 500m) or block it updating it
                if (currentLocation == null || addressTV.getText().equals(getResources().getString(R.string.nd)) ||
                        addressTV.getText().equals(getResources().getString(R.string.finding_current_location)) ||
                        (Utils.roundCoordTo500m(location.getLatitude()) != Utils.roundCoordTo500m(currentLocation.getLatitude())) ||
                        (Utils.roundCoordTo500m(location.getLongitude()) != Utils.roundCoordTo500m(currentLocation.getLongitude()))) {

                    Log.v("StormTest.Tag.Debug", "Updating current location & Attempt geocoding...");
                    currentLocation = location;
                    if (isAdded()) {
                        gpsTV.setTextColor(getResources().getColor(R.color.button_color_green));
                    }
                    // This shows the rounded coordinates and starts the asynchronous reverse
                    // geocoding, whose result sets the address label and the button state.
                    updateAddressLabels();
                }

            }
        }
    };

    /**
     * Configures the map (UI settings) and, the first time, centers it on the last known
     * location of the device or requests a single location update.
     */
    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // getMap() can return null, for example if the map is not ready. All setup below is
            // then skipped, and mMap stays null until a later call.
            mMap = mMapView.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {

                // Enable current location (blue dot)
                mMap.setMyLocationEnabled(true);
                // The blue dot is shown, but the built-in controls and all gestures are turned
                // off, so the map only displays; taps go to the overlay panel.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setAllGesturesEnabled(false);

                // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
                MapsInitializer.initialize(mContext);

                // Zoom on last known position
                if (firstTime) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    Criteria criteria = new Criteria();

                    /** Find best provider */
                    criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    criteria.setSpeedRequired(false);

                    /* Get the name of the best provider */
                    String provider = locationManager.getBestProvider(criteria, true);
                    if (provider != null) {
                        // Only the passive provider is available: location services are disabled
                        if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                            addressTV.setTextColor(getResources().getColor(R.color.colorTextPrimaryLight));
                            addressTV.setText("n.d.");
                            areaValidPanel.setVisibility(View.VISIBLE);
                            areaValidMessage.setText(Html.fromHtml(getString(R.string.location_services_disabled)));
                        }
                        currentLocation = locationManager.getLastKnownLocation(provider);
                        if (currentLocation != null) {
                            // Moving camera to last known location
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), Constants.DEFAULT_ZOOM_LEVEL_DURING_ANIMATION);
                            // The camera animates to the last-known fix at the zoom from
                            // Constants, and updateAddressLabels then starts the asynchronous
                            // address lookup for it.
                            mMap.animateCamera(cameraUpdate);
                            gpsTV.setTextColor(getResources().getColor(R.color.button_color_green));
                            updateAddressLabels();
                        } else {
                            /* Retrieve current location --> AUTONOMOUS GEOCODING */
                            locationManager.requestSingleUpdate(provider, locList, null);
                        }
                    } else {
                        // No enabled provider matched, so the address shows "n.d." and the panel
                        // explains that location services are disabled.
                        Log.d("StormTest.Tag.Debug", "Provider is NULL --> impossibile localizzare il terminale");
                        addressTV.setTextColor(getResources().getColor(R.color.colorTextPrimaryLight));
                        addressTV.setText("n.d.");
                        areaValidPanel.setVisibility(View.VISIBLE);
                        areaValidMessage.setText(Html.fromHtml(getString(R.string.location_services_disabled)));
                    }
                }
            }
        }
    }

    /**
     * Fills the coordinate label from currentLocation and starts the asynchronous lookup. The
     * "#.0000" pattern always prints four decimals and may drop the leading zero: 41.9 gives
     * "41.9000" and 0.5 gives ".5000". The " N" and " E" suffixes are fixed, so a negative
     * longitude prints as, for example, "-3.7000 E".
     */
    private void updateAddressLabels() {
        if (currentLocation != null) {
            DecimalFormat df = new DecimalFormat("#.0000");
            coordsTV.setText(df.format(Utils.roundCoordTo500m(currentLocation.getLatitude())) + " N  -  " + df.format(Utils.roundCoordTo500m(currentLocation.getLongitude())) + " E");

            // Geocoding from coordinates
            getAddressFromLocationAsync(currentLocation, mContext, new GeocoderHandler());
        } else {
            // Without a fix, both labels show "n.d." and no lookup is started.
            coordsTV.setText("n.d.");
            addressTV.setText("n.d.");
        }
    }

    /**
     * Picks the provider in the same way as setUpMapIfNeeded. On a last-known fix it turns the
     * button green and active straight away, before coverage is known. The coordinate lookup
     * started by updateAddressLabels then sets the final look. Only the look and the activated
     * state change here; the click listener stays as it was.
     */
    public void updateLocation() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        /** Find best provider */
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);

        /* Get the name of the best provider */
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            currentLocation = locationManager.getLastKnownLocation(provider);
            if (currentLocation != null) {
                // Moving camera to last known location
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), Constants.DEFAULT_ZOOM_LEVEL_DURING_ANIMATION);
                mMap.animateCamera(cameraUpdate);
                gpsTV.setTextColor(getResources().getColor(R.color.button_color_green));
                useCurrentLocationFAB.setActivated(true);
                useCurrentLocationFAB.setImageResource(R.drawable.ic_check_white_48dp);
                useCurrentLocationFAB.setButtonColor(getResources().getColor(R.color.button_color_green));
                useCurrentLocationFAB.setButtonColorPressed(getResources().getColor(R.color.button_color_green_pressed));
                updateAddressLabels();
            } else {
                /* Retrieve current location --> AUTONOMOUS GEOCODING */
                locationManager.requestSingleUpdate(provider, locList, null);
            }
        } else {
            Log.d("StormTest.Tag.Debug", "Provider is NULL --> impossibile localizzare il terminale");

        }
    }

    /**
     * Define a DialogFragment that displays the error dialog
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Global field to contain the error dialog
        private Dialog mDialog=null;

        /**
         * Default constructor.
         */
        public ErrorDialogFragment() {
            super();
        }

        /**
         * Set the dialog to display
         *
         * @param dialog An error dialog
         */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    //-- Address from async geocoding by coordinates
    public void getAddressFromLocationAsync(final Location _location, final Context context, final Handler _handler) {
        // Runs the reverse lookup on a new thread. The finally block sends _handler a what=3
        // message carrying address, geocodingError, exception and areaValid, even after an
        // interrupt. areaValid is this run's own flag, so a concurrent lookup cannot change it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // addr starts as an empty string, not null. The finally block therefore sends a
                // what=3 message even when the try block throws before an address is chosen.
                String addr = "";
                boolean areaValid = false;
                boolean geocodingError = false;
                Address bestMatch;

                // This stays empty in this worker. The handler still uses it as the message of the
                // geocoding-error dialog.
                String exceptionStackTrace = "";
                try {
                    List<Address> matches = null;

                    // Thread.interrupted() clears the interrupt flag when it reads it. The later
                    // check before the coverage test therefore only sees an interrupt that arrives
                    // after this one.
                    if (!interrupted()) {
                        Log.d("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Attempt geocoding...");

                        if (!mSharedPrefsHelper.getUseAlternativeGeocoding()) {
                            try {
                                matches = geoCoder.getFromLocation(_location.getLatitude(), _location.getLongitude(), 1);
                                Log.d("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding completed using Google Play Services...");
                            } catch (IOException ioe) {
                                // Only an IOException whose message contains "Service not
                                // Available" triggers the web fallback. Any other I/O error leaves
                                // matches null and is reported as a geocoding error.
                                if (ioe.getMessage().contains("Service not Available")) {
                                    Log.w("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Google Play Services NOT availables. Switching to Google Maps API geocoding...");

                                    mSharedPrefsHelper.setUseAlternativeGeocoding(true);
                                    try {
                                        matches = geocodeWithGoogleMapsApi(_location.getLatitude(), _location.getLongitude());
                                        // An empty list (no results, or a non-200 response) is not
                                        // an error. It leads to the "indirizzo_non_presente"
                                        // fallback and then to the "n.d." label.
                                        geocodingError = (matches == null); // null: the request failed (IOException)
                                        Log.d("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding completed using Google Maps API...");
                                    } catch (SocketTimeoutException ste) {
                                        Log.e("StormTest.Tag.Debug","[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    } catch (UnknownHostException uhe) {
                                        Log.e("StormTest.Tag.Debug","[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    } catch (IOException e) {
                                        Log.e("StormTest.Tag.Debug","[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    } catch (Exception e) {
                                        Log.e("StormTest.Tag.Debug","[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    }
                                } else {
                                    Log.w("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Impossible to connect to Geocoder");
                                    ioe.printStackTrace();
                                    geocodingError = true;
                                }
                            }
                        } else {
                            Log.w("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Attempt geocoding using Google Maps API...");
                            try {
                                // Web API path, taken when the flag was already set by this or an
                                // earlier lookup.
                                matches = geocodeWithGoogleMapsApi(_location.getLatitude(), _location.getLongitude());
                                geocodingError = (matches == null); // null: the request failed (IOException)
                                Log.d("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding completed using Google Maps API...");
                            } catch (SocketTimeoutException ste) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...", ste);
                            } catch (UnknownHostException uhe) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...", uhe);
                            } catch (IOException e) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...", e);
                            } catch (Exception e) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...", e);
                            }
                        }
                    }

                    // MATCH(ES) EXIST
                    if (matches != null && !matches.isEmpty() && matches.size() != 0) {
                        // Only the first match is used, whichever geocoder produced it.
                        bestMatch = (matches.isEmpty() ? null : matches.get(0));
                    } else {
                        bestMatch = null;
                    }

                    // EXTRACT VALID ADDRESS...

                    // Option 1 - Display street name + locality
                    if (bestMatch != null && bestMatch.getLocality() != null && bestMatch.getThoroughfare() != null) {
                        // Example: thoroughfare "Via Po" and locality "Torino" give "Via Po,
                        // Torino". An empty thoroughfare gives just "Torino". Web API addresses
                        // always have a thoroughfare, possibly empty, so with no route and no
                        // locality this branch is skipped. Option 2 then yields an empty addr,
                        // which the handler shows as "n.d.".
                        addr = (!bestMatch.getThoroughfare().isEmpty() ? bestMatch.getThoroughfare() + ", " : "") + bestMatch.getLocality();
                    }
                    // Option 2 - Display street name only
                    else if (bestMatch != null && bestMatch.getThoroughfare() != null) {
                        addr = bestMatch.getThoroughfare();
                    }
                    // address without street name or
                    else if (bestMatch != null && bestMatch.getLocality() != null) {
                        addr = bestMatch.getLocality();
                    }
                    // error
                    else {
                        // This marker is compared literally in GeocoderHandler, which shows "n.d."
                        // in its place.
                        addr = "indirizzo_non_presente";
                    }

                    // Check coverage by radar
                    if (!interrupted()) {
                        // A null bestMatch is never covered, so a failed lookup always reports
                        // areaValid as false.
                        areaValid = isCoveredByRadar(bestMatch);
                    }
                } finally {
                    // Runs on success and on exceptions alike. Message.obtain() takes a message
                    // from the global pool, and setTarget makes sendToTarget deliver it to
                    // _handler on the main thread.
                    Message msg = Message.obtain();
                    msg.setTarget(_handler);
                    if (addr != null) {
                        msg.what = SELECT_LOCATION_BY_CURRENT_POSITION;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", addr);
                        bundle.putBoolean("geocodingError", geocodingError);
                        bundle.putString("exception", exceptionStackTrace);
                        bundle.putBoolean("areaValid", areaValid);
                        msg.setData(bundle);
                    } else {
                        msg.what = 0;
                    }
                    msg.sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * Asynchronous geocoding by location name.
     * If the Geocoder service is not available, the Google Maps geocoding API is used instead.
     * The result (address and coverage by radar) is sent to the given handler.
     */
    public void getAddressFromLocationNameAsync(final String locationName, final Context context, final Handler _handler) {
        // Same shape as the coordinate worker, but it sends what=2 and includes the Address itself
        // when one is found. It also sends nothing when the thread is interrupted before the final
        // check.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String addr = "";
                boolean areaValid = false;
                boolean geocodingError = false;
                Address bestMatch = null;
                String exceptionStackTrace = "";

                try {

                    List<Address> matches = null;

                    if (!interrupted()) {

                        Log.d("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Attempt geocoding...");

                        if (!mSharedPrefsHelper.getUseAlternativeGeocoding()) {
                            try {
                                // Only one result is requested for the name.
                                matches = geoCoder.getFromLocationName(locationName, 1);
                                Log.d("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Geocoding completed using Google Play Services...");
                            } catch (IOException e) {
                                // Only this exact message switches to the web API and sets the
                                // flag for later lookups. Any other I/O error is only logged:
                                // matches stays null, and geocodingError stays false.
                                if (e.getMessage().contains("Service not Available")) {
                                    Log.w("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Google Play Services NOT availables. Switching to Google Maps API geocoding...");

                                    mSharedPrefsHelper.setUseAlternativeGeocoding(true);
                                    try {
                                        // A null return (IOException) is treated the same as an
                                        // empty list here: no address, not covered.
                                        matches = geocodeWithGoogleMapsApi(locationName);
                                        Log.d("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding completed using Google Maps API...");
                                    } catch (SocketTimeoutException ste) {
                                        Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    } catch (UnknownHostException uhe) {
                                        Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    } catch (IOException ex) {
                                        Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    } catch (Exception ex) {
                                        Log.e("StormTest.Tag.Debug", "[getAddressFromLocationAsync] Geocoding error with Google Maps API...");
                                    }
                                } else {
                                    Log.w("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Impossible to connect to Geocoder");
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.w("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Attempt geocoding using Google Maps API...");
                            try {
                                matches = geocodeWithGoogleMapsApi(locationName);
                                Log.d("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Geocoding completed using Google Maps API...");
                            } catch (SocketTimeoutException ste) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Geocoding error with Google Maps API...", ste);
                            } catch (UnknownHostException uhe) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Geocoding error with Google Maps API...", uhe);
                            } catch (IOException ex) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Geocoding error with Google Maps API...", ex);
                            } catch (Exception ex) {
                                Log.e("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Geocoding error with Google Maps API...", ex);
                            }
                        }
                    }


                    // MATCH(ES) EXIST
                    if (matches != null && !matches.isEmpty() && matches.size() != 0) {
                        // The first match becomes the address of the new area when the handler
                        // finds it covered.
                        bestMatch = (matches.isEmpty() ? null : matches.get(0));
                    } else {
                        bestMatch = null;
                    }

                    // EXTRACT VALID ADDRESS...

                    // Option 1 - Display street name + locality
                    if (bestMatch != null && bestMatch.getLocality() != null && bestMatch.getThoroughfare() != null) {
                        addr = (!bestMatch.getThoroughfare().isEmpty() ? bestMatch.getThoroughfare() + ", " : "") + bestMatch.getLocality();
                    }
                    // Option 2 - Display street name only
                    else if (bestMatch != null && bestMatch.getThoroughfare() != null) {
                        addr = bestMatch.getThoroughfare();
                    }
                    else if (bestMatch != null && bestMatch.getLocality() !=null) {
                        addr = bestMatch.getLocality();
                    }
                    // error
                    else {
                        addr = "indirizzo_non_presente";
                    }

                    // Check coverage by radar
                    if (!interrupted()) {
                        // Coverage is decided from the first match's address line. A null match is
                        // never covered.
                        if (isCoveredByRadar(bestMatch)) {
                            areaValid = true;
                        } else {
                            areaValid = false;
                        }
                    }
                } catch (Exception e) {
                    if (e.getMessage().contains("Service not Available")) {
                        // The return still runs the finally block, so the handler still receives a
                        // what=2 message built from the values so far.
                        return;
                    } else {
                        Log.d("StormTest.Tag.Debug", "[getAddressFromLocationNameAsync] Impossible to connect to Geocoder");
                        // The HTML stack trace is built here but not put in the bundle below. The
                        // name-lookup handler shows its own fixed message instead.
                        exceptionStackTrace += "<strong>" + e.toString() + "</strong><br><br>";
                        for (StackTraceElement el : e.getStackTrace()) {
                            exceptionStackTrace += el.toString() + "<br><br>";
                        }

                        geocodingError = true;
                    }
                } finally {
                    Message msg = Message.obtain();
                    msg.setTarget(_handler);
                    if (addr != null) {
                        msg.what = SELECT_LOCATION_BY_NAME;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", addr);
                        // The Address goes in as a Parcelable only when there is a match. The
                        // handler calls createArea only when areaValid is true, which requires
                        // that match.
                        if (bestMatch != null) {
                            bundle.putParcelable("addressObj", bestMatch);
                        }
                        bundle.putBoolean("geocodingError", geocodingError);
                        bundle.putBoolean("areaValid", areaValid);
                        msg.setData(bundle);
                    } else {
                        msg.what = 0;
                    }

                    // An interrupt seen here drops the message. The handler then never runs, and
                    // the progress panel and locked controls stay as they are.
                    if (!interrupted()) {
                        msg.sendToTarget();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Coordinate lookup through the Google Maps geocoding web API. It returns null on IOException,
     * an empty list on a non-200 response or no results, and otherwise one Address built from the
     * first result. JSON errors are not caught here and propagate to the caller.
     */
    private List<Address> geocodeWithGoogleMapsApi(double _lat, double _lng) throws SocketTimeoutException, UnknownHostException, IOException, Exception {
        ArrayList<Address> matches = new ArrayList<>();
        InputStream is = null;

        // ... request on latitude and longitude
        String urlString = "https://maps.google.com/maps/api/geocode/json?&language=it&address=" + _lat + "," + _lng;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts come from Constants and are in milliseconds. A timeout surfaces as an
            // IOException and is caught below.
            conn.setReadTimeout(Constants.READ_TIMEOUT /* milliseconds */);
            conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = WebServiceHelper.readIt(is);
                Log.d("StormTest.Tag.Debug", "[getJsonFromWebService] data (contentAsString): " + contentAsString);

                Result result = new Result();
                result.setHttpCode(conn.getResponseCode());

                JSONObject res = new JSONObject(contentAsString);

                // getJSONArray throws JSONException when "results" is missing; that is not an
                // IOException, so it propagates.
                JSONArray addresses = res.getJSONArray("results");
                if (addresses.length() > 0) {
                    Address addr = new Address(Locale.ITALY);
                    String formattedAddr = ((JSONObject)addresses.get(0)).getString("formatted_address");
                    addr = new Address(Locale.getDefault());

                    JSONArray components = ((JSONObject)addresses.get(0)).getJSONArray("address_components");
                    String streetNumber = "";
                    String streetName = "";
                    String city = "";
                    String administrative_area_level_3 = "";
                    String administrative_area_level_2 = "";
                    String administrative_area_level_1 = "";
                    String countryName = "";
                    String countryCode = "";
                    String postal_code  = "";
                    JSONArray types;

                    // Only the first type of each component is compared. Example: types
                    // ["locality","political"] match "locality", while ["political","locality"]
                    // match nothing.
                    for (int i = 0; i < components.length(); i++) {
                        types = (JSONArray) ((JSONObject)components.get(i)).get("types");
                        if (types.length()>= 1 && types.get(0).equals("street_number")) {
                            streetNumber = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("route")) {
                            streetName = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("locality")) {
                            city = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("administrative_area_level_3")) {
                            administrative_area_level_3 = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("administrative_area_level_2")) {
                            administrative_area_level_2 = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("administrative_area_level_1")) {
                            administrative_area_level_1 = ((JSONObject) components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("country")) {
                            countryName = ((JSONObject)components.get(i)).getString("long_name");
                            countryCode = ((JSONObject)components.get(i)).getString("short_name");
                        } else if (types.length()>= 1 && types.get(0).equals("postal_code")) {
                            postal_code = ((JSONObject)components.get(i)).getString("long_name");
                        }
                    }
                    addr.setAddressLine(0, formattedAddr);
                    addr.setFeatureName(streetNumber);
                    if (!countryName.isEmpty()) {
                        addr.setCountryName(countryName);
                    }
                    if (!countryCode.isEmpty()) {
                        addr.setCountryCode(countryCode);
                    }
                    // The locality comes from administrative_area_level_3, not from the "locality"
                    // component, and is left null when that level is absent.
                    if (!administrative_area_level_3.isEmpty()) {
                        addr.setLocality(administrative_area_level_3);
                    }
                    if (!postal_code.isEmpty()) {
                        addr.setPostalCode(postal_code);
                    }
                    // The address keeps the queried coordinates, not the geometry of the result.
                    addr.setLatitude(_lat);
                    addr.setLongitude(_lng);

                    // These three setters also run with empty strings, so thoroughfare is ""
                    // rather than null when no route was found.
                    addr.setSubAdminArea(administrative_area_level_2);
                    addr.setSubThoroughfare(streetNumber);
                    addr.setThoroughfare(streetName);

                    matches.add(addr);
                }
            }
        } catch (IOException e) {
            Log.e("StormTest.Tag.Debug","[ChooseAreaPositionFragment:geocodeWithGoogleMapsApi] ECCEZIONE IO", e);
            // The name lookup treats null the same as no match; the coordinate lookup reports it as a
            // geocoding error.
            return null;
        } finally {
            if (is != null) {
                // The stream is opened only after a 200 response, so it is closed only in that
                // case.
                is.close();
            }
        }

        return matches;
    }

    /**
     * Name lookup with the same response handling as the coordinate version. The name is
     * URL-encoded as UTF-8, and the result's own geometry supplies the coordinates.
     */
    private List<Address> geocodeWithGoogleMapsApi(String _locationName) throws SocketTimeoutException, UnknownHostException, IOException, Exception {
        ArrayList<Address> matches = new ArrayList<>();
        InputStream is = null;

        // ... request on location name
        String urlString = "https://maps.google.com/maps/api/geocode/json?&language=it&address=" + URLEncoder.encode(_locationName, "UTF-8");

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(Constants.READ_TIMEOUT /* milliseconds */);
            conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = WebServiceHelper.readIt(is);
                Log.d("StormTest.Tag.Debug", "[getJsonFromWebService] data (contentAsString): " + contentAsString);

                Result result = new Result();
                result.setHttpCode(conn.getResponseCode());

                JSONObject res = new JSONObject(contentAsString);

                JSONArray addresses = res.getJSONArray("results");
                if (addresses.length() > 0) {
                    Address addr = new Address(Locale.ITALY);
                    String formattedAddr = ((JSONObject)addresses.get(0)).getString("formatted_address");
                    addr = new Address(Locale.getDefault());

                    JSONArray components = ((JSONObject)addresses.get(0)).getJSONArray("address_components");
                    String streetNumber = "";
                    String streetName = "";
                    String city = "";
                    String administrative_area_level_3 = "";
                    String administrative_area_level_2 = "";
                    String administrative_area_level_1 = "";
                    String countryName = "";
                    String countryCode = "";
                    String postal_code  = "";
                    JSONArray types;

                    for (int i = 0; i < components.length(); i++) {
                        // Only the first type of each component is compared, as in the coordinate
                        // version.
                        types = (JSONArray) ((JSONObject)components.get(i)).get("types");
                        if (types.length()>= 1 && types.get(0).equals("street_number")) {
                            streetNumber = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("route")) {
                            streetName = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("locality")) {
                            city = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("administrative_area_level_3")) {
                            administrative_area_level_3 = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("administrative_area_level_2")) {
                            administrative_area_level_2 = ((JSONObject)components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("administrative_area_level_1")) {
                            administrative_area_level_1 = ((JSONObject) components.get(i)).getString("long_name");
                        } else if (types.length()>= 1 && types.get(0).equals("country")) {
                            countryName = ((JSONObject)components.get(i)).getString("long_name");
                            countryCode = ((JSONObject)components.get(i)).getString("short_name");
                        } else if (types.length()>= 1 && types.get(0).equals("postal_code")) {
                            postal_code = ((JSONObject)components.get(i)).getString("long_name");
                        }
                    }
                    addr.setAddressLine(0, formattedAddr);
                    addr.setFeatureName(streetNumber);
                    if (!countryName.isEmpty()) {
                        addr.setCountryName(countryName);
                    }
                    if (!countryCode.isEmpty()) {
                        addr.setCountryCode(countryCode);
                    }
                    if (!administrative_area_level_3.isEmpty()) {
                        addr.setLocality(administrative_area_level_3);
                    }
                    if (!postal_code.isEmpty()) {
                        addr.setPostalCode(postal_code);
                    }

                    // Unlike the coordinate version, the latitude and longitude come from
                    // geometry.location of the first result. A missing key throws JSONException to
                    // the caller.
                    JSONObject geometry_location = ((JSONObject)addresses.get(0)).getJSONObject("geometry").getJSONObject("location");
                    addr.setLatitude(geometry_location.getDouble("lat"));
                    addr.setLongitude(geometry_location.getDouble("lng"));

                    addr.setSubAdminArea(administrative_area_level_2);
                    addr.setSubThoroughfare(streetNumber);
                    addr.setThoroughfare(streetName);

                    matches.add(addr);
                }
            }
        } catch (IOException e) {
            Log.e("StormTest.Tag.Debug","[ChooseAreaPositionFragment:geocodeWithGoogleMapsApi] ECCEZIONE IO", e);
            // The name worker treats null like an empty list: no address, not covered.
            return null;
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return matches;
    }

    /**
     * Created with the no-argument Handler constructor on the main thread, so messages from the
     * worker threads are handled on the main thread. Each lookup gets its own instance, but all
     * instances share the fragment's views.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {

            // The coordinate worker's bundle never holds "addressObj", and the name worker's never
            // holds "exception". A missing key reads as null, or as false for booleans.
            Bundle bundle = message.getData();
            String addr = bundle.getString("address");
            boolean geocodingError = bundle.getBoolean("geocodingError");
            boolean areaValid = bundle.getBoolean("areaValid");
            String exceptionStackTrace = bundle.getString("exception");

            Address selectedAddress = null;

            switch(message.what) {

                // Geocoding on name is done
                case SELECT_LOCATION_BY_NAME:

                    selectedAddress = bundle.getParcelable("addressObj");

                    Log.d("StormTest.Tag.Debug", "[GeocoderHandler] geocoding from getAddressFromLocationNameAsync completed for " + addr);

                    // Hide Progress
                    geocodingPanel.setVisibility(View.GONE);

                    // As for case 3, the worker can finish after the fragment is detached (the user
                    // left or rotated the screen); getActivity() is then null.
                    if (addr != null && isAdded()) {
                        // Covered: the step completes with the geocoded address, and the input
                        // stays locked. Not covered, or no match: a dialog is shown whose OK
                        // button clears the field and restores every listener removed by
                        // getLocationByName.
                        if (areaValid) {
                            mArea = createArea(selectedAddress);

                            // Update successful completion of first step
                            ((WizardActivity) getActivity()).firstStepCompleted(mArea);

                        } else {
                            Log.d("StormTest.Tag.Debug","ERRORE GEOCODING");

                            // This local variable hides the static dlgAlert, so name-lookup
                            // dialogs are not limited to one at a time.
                            AlertDialog.Builder dlgAlert;

                            dlgAlert  = new AlertDialog.Builder(getActivity());
                            dlgAlert.setTitle(Html.fromHtml(getString(R.string.warning_html_black)));
                            dlgAlert.setMessage(Html.fromHtml(getString(R.string.geocoding_error_location_name)));
                            dlgAlert.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            autoCompView.clearListSelection();
                                            autoCompView.setText("");
                                            autoCompView.setEnabled(true);
                                            mMapView.setOnClickListener(getLocationByMapListener);
                                            mMapView.setClickable(true);
                                            cancel_btn.setEnabled(true);
                                            useCurrentLocationFAB.setOnClickListener(getLocationByPosition);
                                        }
                                    }
                            );
                            // Dismissing the dialog with Back skips the OK handler, so the
                            // controls stay locked.
                            dlgAlert.setCancelable(true);
                            dlgAlert.create();
                            dlgAlert.show();
                        }
                    }

                    break;

                // Geocoding on coordinates is done
                case SELECT_LOCATION_BY_CURRENT_POSITION:

                    // The isAdded() guard is needed because getResources() and getString() fail on
                    // a detached fragment.
                    if (isAdded()) {
                        // A geocoding error disables the location button and shows the network
                        // message. The break skips the label and coverage updates below.
                        if (geocodingError) {
                            addressTV.setTextColor(getResources().getColor(R.color.red));
                            addressTV.setText("n.d.");
                            areaValidPanel.setVisibility(View.VISIBLE);
                            areaValidMessage.setText(Html.fromHtml(getString(R.string.geocoding_network_error_current_location)));
                            useCurrentLocationFAB.setActivated(false);
                            useCurrentLocationFAB.setImageResource(R.drawable.ic_location_disabled_white_24dp);
                            useCurrentLocationFAB.setButtonColor(getResources().getColor(R.color.button_color_orange));
                            useCurrentLocationFAB.setButtonColorPressed(getResources().getColor(R.color.button_color_orange_pressed));
                            useCurrentLocationFAB.setOnClickListener(null);

                            // Show an alert box only if another error alertbox is not already on
                            if (dlgAlert == null) {
                                dlgAlert = new AlertDialog.Builder(getActivity());
                                dlgAlert.setTitle("Errore durante il geocoding");
                                dlgAlert.setMessage(Html.fromHtml(exceptionStackTrace));
                                dlgAlert.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dlgAlert = null;
                                            }
                                        }
                                );
                                dlgAlert.setOnCancelListener (new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dlgAlert = null;
                                    }
                                });

                                dlgAlert.setCancelable(true);
                                dlgAlert.create();
                                dlgAlert.show();
                            }
                            break;
                        }

                        // If I was able to retrieve an address then valid it otherwise set address as not found ("n.d.")
                        if (addr != null && !addr.isEmpty() && !addr.equals("indirizzo_non_presente")) {
                            addressTV.setText(addr);
                            addressTV.setTextColor(getResources().getColor(R.color.colorTextPrimaryLight));
                        } else {
                            // No usable address was found by geocoding
                            addressTV.setText("n.d.");
                            addressTV.setTextColor(getResources().getColor(R.color.red));
                        }

                        // Coverage decides whether the button can complete the step. A green
                        // button gets getLocationByPosition back, and an orange one loses its
                        // listener.
                        if (areaValid) {
                            useCurrentLocationFAB.setActivated(true);
                            useCurrentLocationFAB.setImageResource(R.drawable.ic_check_white_48dp);
                            useCurrentLocationFAB.setButtonColor(getResources().getColor(R.color.button_color_green));
                            useCurrentLocationFAB.setButtonColorPressed(getResources().getColor(R.color.button_color_green_pressed));
                            useCurrentLocationFAB.setOnClickListener(getLocationByPosition);
                            areaValidPanel.setVisibility(View.GONE);
                        } else {
                            useCurrentLocationFAB.setActivated(false);
                            useCurrentLocationFAB.setImageResource(R.drawable.ic_location_disabled_white_24dp);
                            useCurrentLocationFAB.setButtonColor(getResources().getColor(R.color.button_color_orange));
                            useCurrentLocationFAB.setButtonColorPressed(getResources().getColor(R.color.button_color_orange_pressed));
                            useCurrentLocationFAB.setOnClickListener(null);
                            areaValidMessage.setText(Html.fromHtml(getString(R.string.area_out_of_coverage)));
                            areaValidPanel.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }


}
