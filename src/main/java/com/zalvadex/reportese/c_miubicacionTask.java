package com.zalvadex.reportese;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Acts as its own location listener, GPS status listener and map-ready callback, so this same
 * instance is what gets registered with LocationManager and the map fragment, and what onPause and
 * onLocationChanged unregister.
 */
public class c_miubicacionTask extends Activity implements LocationListener, GpsStatus.Listener, OnMapReadyCallback {

    /**
     * Drawable resource id picked in setStatus for the pressed view and later shown in the info
     * window; stays 0 until the report button has been pressed once.
     */
    int source = 0;
    /**
     * Holds the "resultado" extra returned by the alert activity when it ends with RESULT_OK; -1
     * until then.
     */
    int respuesta = -1;
    public String taskId;
    /**
     * Request codes for startActivityForResult; showMessage always launches with MY_CUSTOM_DIALOG,
     * and onActivityResult branches on both codes.
     */
    private final static int MY_CUSTOM_DIALOG = 0;
    private final static int MY_INPUT_DIALOG = 1001;


    private ToggleButton btn;

    /**
     * Minimum time between updates, in milliseconds (1 s); onCreate pairs it with a 10 m minimum
     * distance, while onResume uses DISTANCIA_MIN, which is 0 m.
     */
    private static final long TIEMPO_MIN = 1 * 1000;
    private static final long DISTANCIA_MIN = 0;
    private LocationManager locationManager;
    Location mLocation;
    /**
     * Last fix accepted by onLocationChanged; setStatus refuses to send while it is null, and
     * callws and setMarker read its latitude and longitude.
     */
    private Location Glocation;
    /**
     * Set on the first GPS fix and updated by satellite status events; switchProveedor reads it to
     * decide whether to fall back to the network provider.
     */
    public boolean hasGPSFix;
    private String proveedor;
    LinearLayout lgps;
    private boolean preguntoGPS = false;
    private GoogleMap mMap;
    private Fragment mFragment;
    Activity act;
    /**
     * Created in onCreate with a 4000 ms span and 1000 ms ticks; only its finish matters, because
     * that is what ends the buttonActivity lock.
     */
    private CountDownTimer countDownTimer;
    private final long startTime = 4 * 1000;
    private final long interval = 1 * 1000;
    /**
     * True from setDelay until the timer finishes; while true, setStatus does nothing except show
     * the report button again.
     */
    private boolean buttonActivity = false;
    public Marker marker;
    private int tipoMapa;
    public String formattedDate;
    /**
     * Status text of the report being sent; callws sends it as "estado", and setMarker uses it for
     * the marker title and the info window.
     */
    private String txt;
    public View vistaActual;
    View setStatusView;
    private String inputText = "";
    public ImageView bestoyaqui;

    /**
     * If more than 5000 ms have passed since the last location, satellite status events treat the
     * GPS fix as lost.
     */
    int DURATION_TO_FIX_LOST_MS = 5000;
    /**
     * Set when a location arrives. While it is still 0, tiempo equals the time since boot, so the
     * fix counts as lost unless the device booted less than 5 s ago.
     */
    long mLastLocationMillis;
    public ProgressBar pg;
    /**
     * Becomes true on the first GPS fix and is never cleared. This lets switchProveedor tell a fix
     * that was lost apart from one that was never obtained.
     */
    boolean GPSSetFirstFix = false;
    long tiempo = 0;

    private c_general gen;
    public c_miubicacionTask() {
    }

    /**
     * Applies the stored map type, where -1 means no stored type and maps to normal. It turns on
     * the my-location layer only if fine or coarse location permission is granted. Until this
     * callback runs, mMap stays null, which is why the toggle handlers and onPause check it for
     * null.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setIndoorEnabled(true);
        mMap.setMapType(_data.getTipoMapa() == -1 ? GoogleMap.MAP_TYPE_NORMAL : _data.getTipoMapa());
        mMap.getUiSettings().setZoomControlsEnabled(true);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

    }

    /**
     * If the activity stops while the display is on, as when the user leaves for another screen,
     * it ends itself. If it stops because the display went off, it is kept for when the user
     * returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        PowerManager pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (isScreenOn) {
            this.finish();
        }

    }

    /**
     * Returning true consumes every long key press, so none reaches the default handling.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return true;
    }

    // Back and menu keys are swallowed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onKeyDown, so the release of the back and menu keys is swallowed as well.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Built with this activity during field initialisation. It holds the map type, credentials,
     * company and gcm id, and writes log lines through escribeLog.
     */
    final data _data = new data(this);

    /**
     * Whenever a configuration change is delivered to the activity, the screen is forced back to
     * portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Any exception during setup is written to the log instead of crashing the activity. A failure
     * partway through therefore leaves the later widgets, the timer and the location requests
     * unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.l_miubicaciontask);
            act = this;
            // Task identifier from the launching intent, later sent to the service as "idtarea";
            // it is null if the extra is absent.
            taskId = getIntent().getStringExtra("taskId");
            ImageView ibn = findViewById(R.id.imgAtras);
            // Opens MainActivity. With the display on, onStop then finishes this screen.
            ibn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                Intent idetalle = new Intent(getApplicationContext(),MainActivity.class);
                    startActivity(idetalle);
                }
            });
            gen = new c_general(this);
            // The map is delivered asynchronously to onMapReady, so mMap is still null immediately
            // after getMapAsync.
            if (mMap == null) {
                int tipoMapa = _data.getTipoMapa();
                MapFragment mMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapa));
                mMapFragment.getMapAsync(this);
                if (mMap != null) {
                    GoogleMapOptions options = new GoogleMapOptions();
                    options.compassEnabled(true);
                    options.rotateGesturesEnabled(true);
                    options.tiltGesturesEnabled(true);
                    mMap.setIndoorEnabled(true);
                    mMap.setMapType(tipoMapa);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        mMap.setMyLocationEnabled(true);
                        MapFragment.newInstance(options);
                    }

                }
            }


            if (_data.getTipoMapa() == -1) {
                this.tipoMapa = GoogleMap.MAP_TYPE_NORMAL;
            } else {
                this.tipoMapa = _data.getTipoMapa();
            }
            // Highlights the toggle that matches the starting map type.
            marcarBotones(this.tipoMapa);

            Button btnmapa = findViewById(R.id.btnmapa);
            // Each of the three toggles clears the others, selects itself, saves its type to _data
            // for the next start, and applies the type right away only if the map is ready.
            btnmapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    desmarcarBotones();
                    btn = (ToggleButton) v;
                    btn.setSelected(true);
                    _data.setTipoMapa(GoogleMap.MAP_TYPE_NORMAL);
                    if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            });
            Button btnhibrido = findViewById(R.id.btnhibrido);
            btnhibrido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    desmarcarBotones();
                    btn = (ToggleButton) v;
                    btn.setSelected(true);
                    _data.setTipoMapa(GoogleMap.MAP_TYPE_HYBRID);
                    if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            });

            Button btnsatelite = findViewById(R.id.btnsatelite);
            btnsatelite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    desmarcarBotones();
                    btn = (ToggleButton) v;
                    btn.setSelected(true);
                    _data.setTipoMapa(GoogleMap.MAP_TYPE_SATELLITE);
                    if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            });

            // Hidden until the first location arrives in onLocationChanged, so no report can be
            // started without a fix on screen.
            bestoyaqui = findViewById(R.id.btnestoyaqui);
            bestoyaqui.setVisibility(View.GONE);
            bestoyaqui.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembers the pressed view for setStatus and hides the button while the
                    // dialog is open. showMessage, setMarker or a blocked setStatus shows it
                    // again.
                    setStatusView = v;
                    bestoyaqui.setVisibility(View.GONE);


                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle("Repórtese Móvil CRM");
                    builder.setIcon(R.drawable.app40x40);

                    final EditText input = new EditText(act);
                    input.setTextSize(14);
                    input.setMinLines(5);
                    input.setMaxLines(50);
                    input.setSingleLine(false);
                    input.setVerticalScrollBarEnabled(true);
                    input.setMovementMethod(ScrollingMovementMethod.getInstance());
                    input.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                    input.setHint(R.string.hintInputUbicacion);

                    // Two filters: a hard cap of 500 characters and a character whitelist.
                    InputFilter[] filterArray = new InputFilter[2];
                    filterArray[0] = new InputFilter.LengthFilter(500);
                    // Only letters, digits, spaces and ( ) - , . are accepted
                    filterArray[1] = new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            for (int i = start; i < end; i++) {
                                if (!Character.isLetterOrDigit(source.charAt(i)) &&
                                        !Character.isSpaceChar(source.charAt(i)) &&
                                        !Character.toString(source.charAt(i)).equals("(") &&
                                        !Character.toString(source.charAt(i)).equals(")") &&
                                        !Character.toString(source.charAt(i)).equals("-") &&
                                        !Character.toString(source.charAt(i)).equals(",") &&
                                        !Character.toString(source.charAt(i)).equals(".")) {
                                    return "";
                                }
                            }
                            return null;
                        }
                    };
                    input.setFilters(filterArray);
                    // Multi-line text, so Enter adds a new line instead of submitting the dialog.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);


                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String m_Text;
                            // A blank or whitespace-only note becomes "Estoy Aquí". Later, the
                            // info window matches this text ignoring case and shows the localized
                            // string instead.
                            if (input.getText().toString().trim().length() == 0) {
                                m_Text = "Estoy Aquí";
                            } else {
                                m_Text = input.getText().toString();
                            }
                            // Decode escape tokens into accented letters and punctuation
                            m_Text = m_Text.replace("!", "í").replace("*", " ").replace(";01;", "ñ")
                                    .replace(";02;", "Ñ").replace(";03;", "á").replace(";04;", "é")
                                    .replace(";06;", "ó").replace(";07;", "ú").replace(";08;", "Á")
                                    .replace(";09;", "É").replace(";10;", "Í").replace(";11;", "Ó")
                                    .replace(";12;", "Ú").replace(";16;", "-").replace(";13;", "(")
                                    .replace(";14;", ")").replace(";15;", ",").replace(";25;", ".");
                            // Passes the button view so that the id switch in setStatus picks the
                            // report icon.
                            setStatus(setStatusView, m_Text);

                        }
                    });

                    builder.show();

                }
            });

            // The no-signal banner starts visible and is hidden by the first location or by a
            // satellite status event that reports a fix.
            lgps = findViewById(R.id.ll_nosenalgps);
            lgps.setVisibility(View.VISIBLE);

            // Created but not started; setDelay starts it on each accepted press.
            countDownTimer = new MyCountDownTimer(startTime, interval);

            locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            // The GPS-required toast is shown when gen.GPSOnLine reports false. The GPS status
            // listener is registered only when it reports true, so only in that case do satellite
            // events update hasGPSFix and the banner.
            if (!gen.GPSOnLine()) {
                if (!preguntoGPS) {
                    Toast.makeText(act, getResources().getString(R.string.t_gpsrequerido), Toast.LENGTH_LONG).show();
                    preguntoGPS = true;
                }
            }else {
                locationManager.addGpsStatusListener(c_miubicacionTask.this);
            }

            // Both providers are asked for updates. Whichever delivers first feeds
            // onLocationChanged, which then removes all updates for this listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIEMPO_MIN, 10, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIEMPO_MIN, 10, this);


        } catch (Exception ex) {
            _data.escribeLog("c_miubicacionTask_onCreate: " + ex.getMessage());
        }

    }

    /**
     * Clears all three map toggles so that only the one selected next stays highlighted.
     */
    private void desmarcarBotones() {
        findViewById(R.id.btnmapa).setSelected(false);
        findViewById(R.id.btnhibrido).setSelected(false);
        findViewById(R.id.btnsatelite).setSelected(false);

    }

    /**
     * Map types other than normal, satellite and hybrid leave every toggle unselected.
     */
    private void marcarBotones(int tm) {
        switch (tm) {
            case GoogleMap.MAP_TYPE_NORMAL:
                findViewById(R.id.btnmapa).setSelected(true);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                findViewById(R.id.btnsatelite).setSelected(true);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                findViewById(R.id.btnhibrido).setSelected(true);
                break;
            default:
                break;

        }
    }

    /**
     * Only onFinish has an effect: about 4 s after setDelay, it clears buttonActivity so that
     * setStatus accepts presses again.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            buttonActivity = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    /**
     * setStatus calls this only when buttonActivity is false, so the previous countdown has
     * already finished when the timer starts again.
     */
    private void setDelay(View v) {
        buttonActivity = true;
        vistaActual = v;
        countDownTimer.start();
    }

    /**
     * Sends a status report unless the lock from an earlier press is still active. It animates the
     * pressed view, starts the 4 s lock and picks the icon. It then checks the stored email,
     * password and company and requires a fix, showing the alert for the first check that fails.
     * Only when all checks pass and gen.isOnline is true does it post the report in the
     * background.
     */
    public void setStatus(final View v, final String texto) {
        if (!buttonActivity) {
            // The view's id must resolve to an ImageView in this layout, because the result is
            // used as one for the animation.
            ImageView aniView = findViewById(v.getId());
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animationbutton);
            aniView.startAnimation(anim);


            // The lock starts before any validation, so even a press that fails a check blocks
            // another attempt for about 4 s.
            setDelay(v);

            // Only the report button sets source and txt; any other id leaves the values from an
            // earlier press.
            switch (v.getId()) {
                case R.id.btnestoyaqui:
                    source = R.drawable.estoyaquigde;
                    txt = texto;
                    break;

                default:
                    break;
            }

            if (_data.getUserEmail() == null) {
                showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
            } else {
                EmailValidator ev = new EmailValidator();
                // An empty or malformed email falls through to the email-configuration message in
                // the final else branch.
                if (!_data.getUserEmail().equals("") && ev.validate(_data.getUserEmail())) {

                    if (_data.getUserPwd() == null) {
                        showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    } else {
                        PasswordValidator pv = new PasswordValidator();
                        if (_data.getUserPwd().equals("") || !pv.validate(_data.getUserPwd())) {
                            showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                        } else if (_data.getUserCompany() == null) {
                            showMessage(getResources().getString(R.string.iraconfiguracionserie), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                        } else if (_data.getUserCompany().equals("")) {
                            showMessage(getResources().getString(R.string.iraconfiguracionserie), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                        } else if (Glocation == null) {
                            showMessage(getResources().getString(R.string.gpsnohadevuelto), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.gpsnohadevueltotitulo));
                            if (lgps != null) {
                                lgps.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (gen.isOnline()) {
                                try{
                                // callws runs in doInBackground because HttpTransportSE makes a
                                // blocking network call. onPostExecute runs on the UI thread,
                                // where resWS may touch the map, and any exception it throws is
                                // dropped.
                                new AsyncTask<String, Void, String>() {
                                    String res1;

                                    @Override
                                    protected void onPreExecute() {
                                     }

                                    @Override
                                    protected String doInBackground(String... params) {
                                        // Longitude comes before latitude, matching callws's (lon,
                                        // lat, estado) parameter order.
                                        res1 = callws(String.valueOf(Glocation.getLongitude()), String.valueOf(Glocation.getLatitude()), txt);
                                        return res1;
                                    }

                                    @Override
                                    protected void onPostExecute(String result) {
                                        try {
                                            resWS(result, source);
                                        }catch(Exception ex) {
                                        }
                                    }
                                }.execute();
                                }catch(Exception e){
                                    _data.escribeLog("c_miubicacionTask.setStatus:"+e.getMessage());
                                }
                            } else {
                                showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
                            }
                        }
                    }
                } else {
                    showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                }
            }
        } else {
            // A press during the lock only shows the button again, which was hidden when the
            // dialog opened.
            bestoyaqui.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Maps the service's reply code to an outcome: "ok" places the marker, four known codes each
     * show a specific alert, and anything else shows the try-later alert. That includes the empty
     * string callws returns when the call or its parsing fails.
     */
    public void resWS(String res, int source) {
        if (res.equals("ok")) {
            setMarker(source, txt);
        } else {
            if (res.equals("nopass")) {
                showMessage(getResources().getString(R.string.claveincorrecta), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.claveincorrectatitulo));
            } else {
                if (res.equals("nomail")) {
                    showMessage(getResources().getString(R.string.usuarionoregistrado) + _data.getUserEmail(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.usuarionoregistradotitulo));
                } else {
                    if (res.equals("nocorp")) {
                        showMessage(getResources().getString(R.string.nohaygrupovayaconfig), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.nohaygrupovayaconfigtitulo) + _data.getUserCompany());
                    } else {
                        if (res.equals("noactive2")) {
                            showMessage(getResources().getString(R.string.activarusuario), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.activarusuariotitulo));
                        } else {
                            showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a marker at Glocation titled with the status text and stamped with the time, unless the
     * text is Saliendo, Entrando or Ocupado. For those three texts, marker keeps whatever it held
     * before. The method then centres the camera at zoom 15, installs the info-window renderer and
     * animates the marker dropping into place.
     */
    private void setMarker(int source, String txt) {


        Calendar c = Calendar.getInstance();
        // 24-hour time with seconds, for example 14:05:09, used as the marker snippet and in the
        // info window.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        formattedDate = df.format(c.getTime());

        if (!txt.equals("Saliendo") && !txt.equals("Entrando") && !txt.equals("Ocupado")) {
            marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Glocation.getLatitude(), Glocation.getLongitude()))
                    .title(txt)
                    .snippet(formattedDate)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.estoyaquipeq)));

        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Glocation.getLatitude(), Glocation.getLongitude()), 15));

        // getInfoWindow returns a complete view, so the map uses it for the whole window and never
        // calls getInfoContents.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker arg0) {
                // The inflater comes from a context with the Transparent theme, which the inflated
                // infowindowlayout uses.
                ContextThemeWrapper cw = new ContextThemeWrapper(act.getApplicationContext(), R.style.Transparent);
                LayoutInflater inflater = (LayoutInflater) cw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View v = inflater.inflate(R.layout.infowindowlayout, null);
                TextView msg = v.findViewById(R.id.msg);

                TextView time = v.findViewById(R.id.time);
                ImageView img = v.findViewById(R.id.img);
                img.setImageResource(source);


                if (txt.equalsIgnoreCase("Estoy aquí")) {
                    msg.setText(getResources().getString(R.string.Estoyaqui));
                } else {
                    msg.setText(txt);
                }

                time.setText(formattedDate);

                return v;

            }

            @Override
            public View getInfoContents(Marker arg0) {
                return null;
            }
        });
        // Drop the marker from 100px above its position with a bounce
        final Handler handler = new Handler();
        // These locals shadow the fields of the same name: the drop animation lasts 2000 ms from
        // this moment.
        final long startTime = SystemClock.uptimeMillis();
        final long duration = 2000;

        if (marker == null) { // no marker yet for a status report
            bestoyaqui.setVisibility(View.VISIBLE);
            return;
        }
        final Projection proj = mMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        // The start point is the marker's screen position moved 100 px up and converted back to a
        // LatLng, so the drop height is the same on screen at any zoom level.
        Point startPoint = proj.toScreenLocation(markerLatLng);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final BounceInterpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - startTime;
                    // Elapsed time over duration feeds the BounceInterpolator; at 1000 ms elapsed
                    // the input is 0.5. Once t reaches 1, the loop stops re-posting.
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    // A linear blend: t = 0 puts the marker at the raised start point and t = 1 at
                    // its real position.
                    double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    if (t < 1.0) {
                        // Re-posts itself every 16 ms on the same handler, roughly 60 frames per
                        // second, until the animation ends.
                        handler.postDelayed(this, 16);
                    }
                } catch (Exception ex) {
                }

            }
        });


        try {
            // The info window opens immediately, while the drop animation is still running.
            marker.showInfoWindow();
            bestoyaqui.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }


    }

    /**
     * Builds a SOAP 1.1 request for CheckIntokentask carrying device id, credentials, coordinates,
     * company, status text and task id, and sends it. It returns the first column of the first row
     * of the reply, or "" if anything fails. This method must run off the UI thread.
     */
    private String callws(String lon, String lat, String estado) {
        String res;
        try {

            String SOAP_ACTION = "http://tempuri.example/CheckIntokentask";
            String METHOD_NAME = "CheckIntokentask";
            String NAMESPACE = "http://tempuri.example/";
            String URL = "https://www.service.example/webservice/service.asmx?WSDL";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo id = new PropertyInfo();
            id.setName("id");
            // Device identifier taken from _data.getgcmId.
            id.setValue(_data.getgcmId());
            id.setType(String.class);
            request.addProperty(id);

            PropertyInfo device = new PropertyInfo();
            device.setName("device");
            device.setValue(2);
            device.setType(int.class);
            request.addProperty(device);

            PropertyInfo pwd = new PropertyInfo();
            pwd.setName("pwd");
            pwd.setValue("YOUR_SERVICE_PASSWORD");
            pwd.setType(String.class);
            request.addProperty(pwd);

            PropertyInfo myname = new PropertyInfo();
            myname.setName("myname");
            myname.setValue(_data.getUserEmail());
            myname.setType(String.class);
            request.addProperty(myname);
            PropertyInfo longitud = new PropertyInfo();
            longitud.setName("longitud");
            longitud.setValue(lon);
            longitud.setType(String.class);
            request.addProperty(longitud);
            PropertyInfo latitud = new PropertyInfo();
            latitud.setName("latitud");
            latitud.setValue(lat);
            latitud.setType(String.class);
            request.addProperty(latitud);
            PropertyInfo id_corp = new PropertyInfo();
            id_corp.setName("id_corp");
            id_corp.setValue(_data.getUserCompany());
            id_corp.setType(String.class);
            request.addProperty(id_corp);
            PropertyInfo autocheck = new PropertyInfo();
            autocheck.setName("autocheck");
            autocheck.setValue(0);
            autocheck.setType(int.class);
            request.addProperty(autocheck);

            PropertyInfo clavePI = new PropertyInfo();
            clavePI.setName("clave");
            clavePI.setValue(_data.getUserPwd());
            clavePI.setType(String.class);
            request.addProperty(clavePI);

            PropertyInfo p_estado = new PropertyInfo();
            p_estado.setName("estado");
            p_estado.setValue(estado);
            p_estado.setType(String.class);
            request.addProperty(p_estado);

            PropertyInfo p_idtarea = new PropertyInfo();
            p_idtarea.setName("idtarea");
            p_idtarea.setValue(taskId);
            p_idtarea.setType(String.class);
            request.addProperty(p_idtarea);
            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // Encodes the request the way ASP.NET web services expect.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            // Connection timeout of 600000 ms, which is 10 minutes.
            int Timeout = 600000;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Dataset -> table -> row -> first column
                SoapObject response = (SoapObject) envelope.getResponse();
                // Any missing level or node that is not a SoapObject throws here, and the catch
                // turns that into "".
                response = (SoapObject) response.getProperty(1);
                response = (SoapObject) response.getProperty(0);
                response = (SoapObject) response.getProperty(0);
                res = response.getProperty(0).toString();
            } catch (Exception e) {
                res = "";
            }

        } catch (Error e) {
            res = "";
        }
        return res;

    }

    /**
     * Shows the report button again, then opens the alertdialog activity with the message, type,
     * yes/no flag, title and a width of 92% of the display width. For example, a 1080 px display
     * gives 1080 - 86 = 994, since 1080*8/100 truncates to 86.
     */
    public void showMessage(String mensaje, int tipo, boolean yesno, String titulo) {
        bestoyaqui.setVisibility(View.VISIBLE);

        Intent i = new Intent(this, alertdialog.class);
        i.putExtra("mensaje", mensaje);
        i.putExtra("tipo", tipo);
        i.putExtra("yesno", yesno);
        i.putExtra("titulo", titulo);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;

        width = width - ((width * 8) / 100);

        i.putExtra("width", width);
        startActivityForResult(i, MY_CUSTOM_DIALOG);


    }

    /**
     * A null result intent is ignored. A custom-dialog result stores "resultado" in respuesta, and
     * an input-dialog result sends "resultadoInput" through setStatus with the last pressed view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataRes) {
        super.onActivityResult(requestCode, resultCode, dataRes);
        if (dataRes != null) {
            int res = dataRes.getIntExtra("resultado", -1);

            switch (requestCode) {
                case MY_CUSTOM_DIALOG:
                    if (resultCode == Activity.RESULT_OK) {
                        respuesta = res;
                    }
                    break;
                case MY_INPUT_DIALOG:
                    if (resultCode == Activity.RESULT_OK) {
                        setStatus(setStatusView, dataRes.getExtras().getString("resultadoInput"));
                    }

                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the best provider with 1 s and 0 m only while locationManager is non-null, which
     * is until the first fix nulls it. super.onResume is called on every path, including the early
     * return.
     */
    @Override
    public void onResume() {
        try {
            if (locationManager != null) {
                switchProveedor();
                if (proveedor != null) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
                        super.onResume(); return;
                    }else{
                        locationManager.requestLocationUpdates(proveedor, TIEMPO_MIN, DISTANCIA_MIN, c_miubicacionTask.this);
                    }

                }
            }
        } catch (Error ex) {

        }
        super.onResume();
    }

    /**
     * Removes the location and GPS status listeners, turns off the my-location layer, and removes
     * the map fragment when the activity is finishing with the display on. After the first fix,
     * locationManager is null, so the removal step is skipped.
     */
    @Override
    public void onPause() {
        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
                super.onPause(); return;
            } else {
                locationManager.removeUpdates(c_miubicacionTask.this);
                locationManager.removeGpsStatusListener(c_miubicacionTask.this);
            }
        }
        if (mMap != null) mMap.setMyLocationEnabled(false);
        PowerManager pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (isScreenOn && isFinishing()) {
            MapFragment f = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
            if (f != null) {
                getFragmentManager().beginTransaction().remove(f).commit();
            }
        }
        super.onPause();
    }

    /**
     * Keeps the view passed to its constructor and, on an input-dialog result, passes the string
     * form of the "resultado" bundle to the outer setStatus.
     */
    private class c_inputBox extends Activity {
        View _v;

        public c_inputBox(View v) {
            _v = v;
        }

        public void openinputBox(View v) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case MY_INPUT_DIALOG:
                    if (resultCode == Activity.RESULT_OK) {
                        setStatus(_v, data.getBundleExtra("resultado").toString());
                    }
                    break;

            }

        }

    }

    /**
     * Asks for the best enabled provider with fine accuracy, no cost and no altitude. It switches
     * to the network provider when the best is passive, or when GPS got a first fix but has since
     * lost it, and shows a toast if the network provider is disabled. For example, best provider
     * "gps" with GPSSetFirstFix true and hasGPSFix false gives "network". With no provider at all,
     * the no-signal banner is shown.
     */
    private void switchProveedor() {
        proveedor = null;
        Criteria criterio = new Criteria();
        criterio.setCostAllowed(false);
        criterio.setAltitudeRequired(false);
        criterio.setAccuracy(Criteria.ACCURACY_FINE);
        proveedor = locationManager.getBestProvider(criterio, true);
        if (proveedor != null) {
            if (proveedor.toLowerCase().equals("gps")) {
                if (GPSSetFirstFix && !hasGPSFix) {

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        proveedor = LocationManager.NETWORK_PROVIDER;
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.t_sinlocalizacion), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (proveedor.toLowerCase().equals("passive")) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    proveedor = LocationManager.NETWORK_PROVIDER;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.t_sinlocalizacion), Toast.LENGTH_LONG).show();
                }
            }


        } else {
            lgps.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Takes the new fix, shows the report button, hides the banner and centres the map at zoom 15.
     * It then removes every update for this listener, so a single fix is kept.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            try {
                bestoyaqui.setVisibility(View.VISIBLE);
                lgps.setVisibility(View.GONE);

                if (location != mLocation) {
                    Glocation = location;
                }

                CameraUpdate center =
                        CameraUpdateFactory.newLatLngZoom(new LatLng(Glocation.getLatitude(),
                                Glocation.getLongitude()), 15);
                // If the map is not ready, mMap is null. The exception is then logged, the
                // listeners stay registered, and a later fix repeats this step.
                mMap.animateCamera(center);
                if (location.getProvider().toLowerCase() != "gps") {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(this, getResources().getString(R.string.t_gpsrequerido), Toast.LENGTH_LONG).show();
                    }
                }

                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // A single fix is enough: stop listening afterwards
                    mLastLocationMillis = SystemClock.elapsedRealtime();
                    locationManager.removeUpdates(c_miubicacionTask.this);
                    locationManager.removeGpsStatusListener(c_miubicacionTask.this);
                    // With the manager cleared, onResume and onPause no longer register or
                    // unregister location updates for the rest of this activity's life.
                    locationManager = null;
                }
            } catch (Exception ex) {
                _data.escribeLog("c_miubicacionTask.onLocationChange:" + ex.getMessage());
            }
        }
    }


    @Override
    public void onProviderEnabled(String provider) {


    }

    @Override
    public void onProviderDisabled(String provider) {


    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {


    }



    /**
     * Keeps hasGPSFix and the banner in line with GPS status. A satellite event counts the fix as
     * lost when more than 5000 ms have passed since the last location: 3000 ms shows a fix, 7000
     * ms shows the banner. Because onLocationChanged removes this listener, events arrive only
     * before the first location, while mLastLocationMillis is still 0.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // The first fix sets both flags; only hasGPSFix is later cleared, by a stale
                // satellite event.
                hasGPSFix = true;
                GPSSetFirstFix = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                tiempo = SystemClock.elapsedRealtime() - mLastLocationMillis;
                if (tiempo < DURATION_TO_FIX_LOST_MS) {
                    if (!hasGPSFix) {
                        lgps.setVisibility(View.GONE);
                        hasGPSFix = true;

                    }
                } else {
                    hasGPSFix = false;
                    lgps.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
