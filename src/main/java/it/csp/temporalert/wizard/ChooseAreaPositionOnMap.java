package it.csp.temporalert.wizard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.csp.temporalert.Constants;
import it.csp.temporalert.R;
import it.csp.temporalert.Utils;
import it.csp.temporalert.help.HelpActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Map screen for picking an area's position. On confirm it returns RESULT_OK with the picked point
 * as the double extras "lat" and "lng". As a LocationListener it only centres the camera on the
 * device's position.
 */
public class ChooseAreaPositionOnMap extends ActionBarActivity implements LocationListener {

    // Variabili Google Maps
    private GoogleMap mMap;
    /**
     * Null means no selection: the reset button sets it to null, and updateAddressLabels then
     * shows "n.d." and clears areaValid.
     */
    LatLng selectedLatLng = new LatLng(0, 0); // Posizione selezionata dall'utente
    Location currentLocation = null; // Posizione GPS attuale (non necessariamente selezionata)
    Marker marker = null;
    Geocoder geoCoder;
    /**
     * Set when the marker button moves the camera. The next onCameraChange sees it, skips the
     * button logic and clears it.
     */
    boolean resettingView = false;

    // Lista di tutte le province servite dall'app Cetemps
    boolean areaValid = false;
    /**
     * Both lists are matched by isCoveredByRadar with List.contains, which is exact and
     * case-sensitive.
     */
    List<String> provincesList; // Sigle provinciali
    List<String> provinceNamesList; // Nomi completi delle province

    // Variabili informative
    TextView addressTV;
    TextView coordsTV;
    TextView gpsTV;
    LinearLayout msgPanel;
    TextView msgPanelText;

    // Bottoni interfaccia grafica
    Button ok_btn = null;
    ImageButton markerBtn;

    private final static long MIN_TIME = 400;
    private final static float MIN_DISTANCE = 1000;

    // Cose cosine necessarie per la raccolta della posizione
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_area_position_on_map);

        // Inizializzazione mappa di Google
        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true); // Aggiunge pulsante per riportare la telecamera alla posizione attuale
        mMap.getUiSettings().setMapToolbarEnabled(false); // Toglie la possibilità per l'utente di scegliere un'app per gestire posizione

        // Inizializzo il Geocoder
        geoCoder = new Geocoder(getApplicationContext());

        // Inizializzo le TextView informative
        gpsTV = (TextView) findViewById(R.id.gps_status);
        gpsTV.setTextColor(Color.RED);
        provincesList = Arrays.asList(getResources().getStringArray(R.array.province_list));
        provinceNamesList = Arrays.asList(getResources().getStringArray(R.array.province_name_list));

        msgPanel = (LinearLayout) findViewById(R.id.message_panel);
        msgPanel.setVisibility(View.GONE); // Inizialmente nascosto
        msgPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mostra la pagina di aiuto
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                // Help is opened when the warning panel is tapped, with request code 8.
                startActivityForResult(helpIntent, Constants.TUTORIAL_REQUEST);
            }
        });
        msgPanelText = (TextView) findViewById(R.id.message_text);
        msgPanelText.setText(Html.fromHtml(getString(R.string.area_out_of_coverage)));

        // Inizializzo il LocationManager per iniziare la richiesta di posizione
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);

        // When no enabled provider fits, this is null. Then no location is read or requested, and
        // the GPS label stays red.
        String provider = locationManager.getBestProvider(criteria, true);    // true means only if it's enabled
        if (provider != null) {
            currentLocation = locationManager.getLastKnownLocation(provider); // Ottengo la più recente posizione disponibile
        }
        // Se la precedente richiesta di posizione è andata a buon fine
        if (currentLocation != null) {
            showCurrentLocation(currentLocation);
        } else {
            // Faccio una richiesta della posizione attuale
            if (provider != null) {
                // Asks for one fix only. Its callback goes through onLocationChanged to
                // showCurrentLocation, which also removes this listener.
                locationManager.requestSingleUpdate(provider, this, null); // null means we run this task on UI thread
            }
        }

        // ==== Listener per il bottone di annullamento selezione
        Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // ==== Listener per il bottone di conferma selezione posizione
        ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restituisco la posizione indietro al caller
                Intent resultData = new Intent();
                // Callers must read the same keys as doubles.
                resultData.putExtra("lat", selectedLatLng.latitude);
                resultData.putExtra("lng", selectedLatLng.longitude);
                setResult(RESULT_OK, resultData);
                // Chiudo l'activity
                finish();
            }
        });

        // ==== Listener per il bottone di reset posizione
        Button reset_btn = (Button) findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker != null) {
                    marker.remove();                // Rimuove dalla mappa
                    marker.setVisible(false);
                }
                // Reset keeps the marker reference, now hidden, so marker != null no longer means
                // a point is selected; selectedLatLng does.
                selectedLatLng = null; // Annulla posizione selezionata
                // Aggiorno l'interfaccia grafica per segnalare l'annullamento della posizione selezionata
                updateAddressLabels();
                ok_btn.setEnabled(false); // Disabilita il pulsante di conferma
                msgPanel.setVisibility(View.GONE);
                // Nascondo il tasto di riposizionamento marker
                if (markerBtn.getVisibility() == View.VISIBLE) {
                    markerBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_delayed));
                }
                markerBtn.setVisibility(View.INVISIBLE);
                areaValid = false;
            }
        });

        // ==== Listener del bottone di riposizionamento sulla mappa
        markerBtn = (ImageButton) findViewById(R.id.marker_btn);
        markerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Riposiziona la vista sul marcatino
                if (marker != null && marker.isVisible()) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
                    mMap.animateCamera(cameraUpdate);
                    // The animation fires onCameraChange. This flag makes that one callback leave
                    // the button alone.
                    resettingView = true; // Serve per far si che OnCameraChanged non si comporti male
                }
                // Nascondo il bottone di recupero marker
                if (markerBtn.getVisibility() == View.VISIBLE) {
                    markerBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_delayed));
                }
                markerBtn.setVisibility(View.INVISIBLE);
            }
        });

        addressTV = (TextView) findViewById(R.id.location_address);
        coordsTV = (TextView) findViewById(R.id.location_coords);

        // ==== Rilevamento tocco mappa
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                // Rimuove il vecchio marker
                if (marker != null) {
                    marker.remove();
                }
                // Aggiunge nuovo marker
                marker = mMap.addMarker(new MarkerOptions()
                        .position(point)
                        .draggable(true)
                        .flat(false));
                marker.setVisible(true);

                //Memorizzo la posizione come variabile
                selectedLatLng = point;
                // Aggiorno le informazioni sulla posizione
                updateAddressLabels();
            }
        });

        // ==== Rilevamento spostamento posizione marker
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker m) {}

            @Override
            public void onMarkerDragEnd(Marker m) {
                selectedLatLng = m.getPosition();
                updateAddressLabels();
                // updateAddressLabels has cleared areaValid, so OK stays disabled (and the warning
                // shown) until the new position's lookup replies; GeocoderHandler then decides
                if (areaValid) {
                    ok_btn.setEnabled(true);
                    msgPanel.setVisibility(View.GONE);
                } else {
                    ok_btn.setEnabled(false);
                    msgPanel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onMarkerDragStart(Marker m) {
            }
        });

        // ==== Rilevamento spostamento telecamera
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Se l'utente ha spostato la telecamera, mostro il pulsante di recupero marker
                if (!resettingView) {
                    // The button appears only when a visible marker (a selected point) exists. In
                    // every other case it is hidden.
                    if (marker != null && marker.isVisible()) {
                        // Mostro il pulsante di recupero posizione marker se non già visibile
                        if (markerBtn.getVisibility() == View.INVISIBLE) {
                            markerBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_fade_in));
                        }
                        markerBtn.setVisibility(View.VISIBLE);
                    } else {
                        // Nascondo il pulsante di recupero posizione marker se già visibile
                        if (markerBtn.getVisibility() == View.VISIBLE) {
                            markerBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_delayed));
                        }
                        markerBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Serve per non mostrare il pulsante di recupero posizione marker se il refresh della telecamera è stato generato
                    // da una riposizione della view fatta da noi
                    resettingView = false;
                }
            }
        });
    }

    // Cerca di ottenere indirizzo tramite nuova posizione, chiamando il metodo specifico.
    // Se l'area è supportata, abilita l'OK button e mette l'indirizzo,
    // altrimenti aggiunge avvertenza e disabilita il tasto OK.
    private void updateAddressLabels() {
        if (selectedLatLng != null) {
            // "#.0000" always gives four decimals and no forced integer digit: 42.35 → "42.3500",
            // 0.5 → ".5000". The separator follows the default locale.
            DecimalFormat df = new DecimalFormat("#.0000");
            coordsTV.setText(df.format(Utils.roundCoordTo500m(marker.getPosition().latitude)) + " N" + "  -  " + df.format(Utils.roundCoordTo500m(marker.getPosition().longitude)) + " E");
            ok_btn.setEnabled(false);
            areaValid = false; // Not known until this point's lookup replies
            addressTV.setText(R.string.geocoding_in_progress);
            addressTV.setTextColor(getResources().getColor(R.color.red));
            msgPanel.setVisibility(View.GONE);
            // Ottiene l'indirizzo associato alla selectedLocation in un thread separato,
            // il risultato viene gestito dall'handler specificato (in questo caso GeocoderHandler)
            getAddressFromLocation(selectedLatLng, this, new GeocoderHandler());

        } else {
            coordsTV.setText("n.d.");
            addressTV.setText("n.d.");
            areaValid = false;
        }
    }

    // Carica indirizzo tramite coordinate latlng e invia il risultato all'handler
    // Se l'area è supportata, abilita l'OK button e mette l'indirizzo,
    // altrimenti aggiunge avvertenza e disabilita il tasto OK
    public void getAddressFromLocation(final LatLng _location, final Context context, final Handler _handler) {
        // Geocoding verso indirizzo
        Thread thread = new Thread() {
            // Per-thread fields. On IOException addr stays "", so the message still has what=1, an
            // empty address and geocodingError true.
            boolean geocodingError = false; // Se si riscontra un errore nella connessione al Geocoder
            String addr = "";       // Stringa indirizzo ricavato dal Geocoding
            boolean areaValid = false; // Coverage of this point, sent in the message
            @Override
            public void run() {
                // Cleared first so a failed lookup reports the area invalid. It is this thread's own
                // flag, so an overlapping lookup cannot change it; GeocoderHandler reads it from the
                // message.
                areaValid = false;
                try {
                    Log.d("StormTest.Tag.Debug", "[updateAddressLabels] Geocoding...");

                    List<Address> matches = geoCoder.getFromLocation(_location.latitude, _location.longitude, 1);

                    Log.d("StormTest.Tag.Debug", "[updateAddressLabels] Geocoding completed...");

                    // Ottiene il migliore degli indirizzi disponibili
                    Address bestMatch = (matches == null || matches.isEmpty()||(matches.size() <= 0)) ? null : matches.get(0);

                    // A seconda del matching trovato, mostra risultato in linea con dettaglio informazioni trovate
                    if ((bestMatch != null) && (bestMatch.getLocality() != null) && (bestMatch.getThoroughfare() != null)) {
                        addr = bestMatch.getThoroughfare() + ", " + bestMatch.getLocality();
                    } else if ((bestMatch != null) && (bestMatch.getThoroughfare() != null)) {
                        addr = bestMatch.getThoroughfare();
                    } else if ((bestMatch != null) && (bestMatch.getLocality() != null)) {
                        addr = bestMatch.getLocality();
                    } else {
                        // GeocoderHandler compares against this exact string to show "n.d."; keep
                        // the two in sync.
                        addr = "indirizzo_non_presente";
                    }

                    // Controllo se l'area è coperta dal servizio verificando se indirizzo contiene
                    // una provincia nota servita da CETEMPS
                    areaValid = isCoveredByRadar(bestMatch);
                } catch (IOException e) {
                    Log.d("StormTest.Tag.Debug", "Impossible to connect to Geocoder", e);
                    geocodingError = true;
                } finally {
                    // Runs on success and on IOException alike, so the UI is always told the
                    // lookup ended. what=0 is treated as a geocoding error.
                    Message msg = Message.obtain();
                    msg.setTarget(_handler);
                    msg.obj = _location; // The point looked up, so a stale reply can be told apart
                    if (addr != null) {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", addr);
                        bundle.putBoolean("geocodingError", geocodingError);
                        bundle.putBoolean("areaValid", areaValid);
                        msg.setData(bundle);
                    } else
                        msg.what = 0;
                    msg.sendToTarget();
                }
            }
        };
        thread.start();
    }

    //Handler per ricevere informazioni dal thread che fa lookup
    //delle coordinate geografiche verso stringhe di indirizzo
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Only the reply for the point selected now counts: one for an earlier tap or drag, or
            // one that ends after reset, is dropped.
            if (message.obj != selectedLatLng)
                return;
            String addr;
            boolean geocodingError;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    addr = bundle.getString("address");
                    geocodingError = bundle.getBoolean("geocodingError");
                    areaValid = bundle.getBoolean("areaValid");
                    break;
                default:
                    addr = null;
                    geocodingError = true;
            }
            // Se si riscontra un errore nella risposta di Geocoding, avverti utente con un messaggio
            if (geocodingError) {
                addressTV.setTextColor(getResources().getColor(R.color.red));
                addressTV.setText("n.d.");
                msgPanel.setVisibility(View.VISIBLE);
                msgPanelText.setText(Html.fromHtml(getString(R.string.geocoding_network_error)));
                ok_btn.setEnabled(false);
            } else {
                if ((addr != null) && (!addr.isEmpty()) && !addr.equals("indirizzo_non_presente")) {
                    addressTV.setText(addr);
                    addressTV.setTextColor(getResources().getColor(R.color.colorTextPrimaryLight));
                } else {
                    addressTV.setText("n.d.");
                    addressTV.setTextColor(getResources().getColor(R.color.red));
                }
                // Coverage alone decides OK. A point with no address string ("n.d.") can still be
                // confirmed if its province matched.
                if (areaValid) {
                    if (ok_btn != null)
                        ok_btn.setEnabled(true); // Abilita pulsante di conferma
                    msgPanel.setVisibility(View.GONE); // Nascondo pannello avvertenza
                } else {
                    if (ok_btn != null)
                        ok_btn.setEnabled(false); // Disabilita pulsante di conferma
                    msgPanelText.setText(Html.fromHtml(getString(R.string.area_out_of_coverage)));
                    msgPanel.setVisibility(View.VISIBLE); // Mostro anche pannello avvertenza
                }
            }
        }
    }

    // Mostra la posizione corrente richiesta all'interfaccia Location
    private void showCurrentLocation(Location _location) {
        // E' stata trovata una ultima posizione
        if (_location != null) {
            // ==== Sposta la telecamera sulla posizione
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(_location.getLatitude(), _location.getLongitude()), Constants.DEFAULT_ZOOM_LEVEL_DURING_ANIMATION);
            mMap.animateCamera(cameraUpdate);
            locationManager.removeUpdates(this);
            gpsTV.setTextColor(getResources().getColor(R.color.button_color_green));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The single update asked for in onCreate is still pending when no fix came
        locationManager.removeUpdates(this);
    }

    // Serve per controllare se l'indirizzo si trova all'interno di una delle province
    // coperte dall'app Cetemps
    public boolean isCoveredByRadar(Address _address) {
        boolean result = false;
        if (_address != null && _address.getMaxAddressLineIndex() > 0) {
            String[] addressWords = _address.getAddressLine(_address.getMaxAddressLineIndex() - 1).split(" ");
            String prov = addressWords[addressWords.length - 1];
            if (provincesList.contains(prov) || provinceNamesList.contains(prov)) {
                result = true;
            }
        }
        return result;
    }

    // Implementazione dei metodi per la geolocation
    @Override
    public void onLocationChanged(Location location) {
        showCurrentLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
