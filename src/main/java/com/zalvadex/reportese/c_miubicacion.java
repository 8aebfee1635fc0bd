/*
 * Shows the device's position on a map and lets the user send a short text status with their
 * coordinates to a SOAP service, then marks the spot. onCreate draws into the host activity's
 * layout, wires the map-type and report buttons, and starts location updates through startservice.
 * onLocationChanged stores each fix in Glocation, shows the report button and hides the no-signal
 * panel, then unregisters updates until something re-registers them. A report runs: button click,
 * text dialog, setStatus checks stored settings and the fix, an AsyncTask runs callws off the main
 * thread, and resWS turns the reply code into a marker or a message. buttonActivity and
 * MyCountDownTimer block a second report for four seconds after each attempt.
 */
package com.zalvadex.reportese;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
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
 * Fragment that is also its own tab listener, location listener, GPS status listener and map-ready
 * callback, so all of these events land on the same instance and share its fields.
 */
public class c_miubicacion
        extends Fragment
        implements ActionBar.TabListener,LocationListener,GpsStatus.Listener,OnMapReadyCallback {

	/**
	 * Built in onCreate and started by setDelay; its onFinish clears buttonActivity.
	 */
	private CountDownTimer countDownTimer;
	public ProgressBar pg;
	public ImageView bestoyaqui;
	private ToggleButton btn;
	private GoogleMap mMap; 
	/**
	 * Zero metres and 1000 ms are the update limits onResume uses; startservice uses TIEMPO_MIN
	 * with a fixed 3 m instead.
	 */
	private static final long DISTANCIA_MIN = 0;
	private static final long TIEMPO_MIN = 1000; 
	/**
	 * GoogleMap map type constant taken from stored settings in onCreate, where a stored -1
	 * becomes the normal type.
	 */
	private int tipoMapa;
	
	/**
	 * Provider chosen by getBestProvider in startservice; onResume re-registers only once this and
	 * locationManager are both set.
	 */
	private String proveedor;
    private LocationManager locationManager;
	/**
	 * Latest fix; null until the first onLocationChanged. setStatus refuses to report while it is
	 * null, and callws and setMarker read its coordinates.
	 */
	private Location Glocation;
	private c_general gen; 
    
    /**
     * Request code for every showMessage dialog.
     */
    private static final int MY_CUSTOM_DIALOG = 0;
    /**
     * Request code whose result text is sent straight to setStatus in onActivityResult.
     */
    public static final int MY_INPUT_DIALOG = 1001;

    /**
     * elapsedRealtime of the last fix, compared with the 5000 ms window in onGpsStatusChanged.
     */
    long mLastLocationMillis;
    Location mLocation;
    public boolean hasGPSFix;
    ImageView imgv;
    /**
     * The report button view, kept so a result in onActivityResult can call setStatus with it.
     */
    View setStatusView;
    
	private int REQUEST_LOCATION=1;
	/**
	 * Drawable id shown in the info window; set by setStatus for the report button.
	 */
	int source = 0;
	/**
	 * Last "resultado" value returned by the message dialog.
	 */
	int respuesta = -1;
    /**
     * Limits the "GPS required" toast in startservice to one showing per fragment instance.
     */
    private boolean preguntoGPS=false;
    private String inputText = "";
    public String taskId;
    /**
     * Report lockout of 4000 ms, ticking every 1000 ms.
     */
    private final long startTime = 4000;
    private final long interval = 1000;
	SupportMapFragment mpar;

	LinearLayout lgps;

	/**
	 * True while the lockout timer runs; setStatus does nothing while it is set.
	 */
	private boolean buttonActivity = false;
	/**
	 * Instance added by onTabSelected and removed by onTabUnselected.
	 */
	private Fragment mFragment;

    /**
     * A fix older than this many milliseconds counts as lost when satellite status arrives.
     */
    int DURATION_TO_FIX_LOST_MS = 5000;
	boolean GPSSetFirstFix = false;
    /**
     * Status text of the last report, read later by setMarker and by the info window adapter.
     */
    private String txt;
    long tiempo = 0;



    public c_miubicacion(){ //Constructor. Lo primero q se ejecuta
        super();
        // This instance backs the log calls in the provider callbacks; other methods build their
        // own data objects.
        _data = new data(getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change forces portrait orientation again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	/**
	 * Receives the map requested with getMapAsync in onCreate, applies the map type chosen there
	 * and turns on zoom controls.
	 */
	@Override
	public void onMapReady(GoogleMap map) {

		mMap = map;
		mMap.setIndoorEnabled(true);
		mMap.setMapType(tipoMapa);

		UiSettings uiSettings = mMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);

		// Without fine or coarse permission it returns before enabling the my-location layer; map
		// type and zoom controls stay applied.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(getActivity(), "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
			return;
		}

		if(mMap != null) {
			// Any exception while enabling the location layer is ignored, so the map stays usable
			// without it.
			try {
				GoogleMapOptions options = new GoogleMapOptions();
				options.compassEnabled(true);
				options.rotateGesturesEnabled(true);
				options.tiltGesturesEnabled(true);
				mMap.setMyLocationEnabled(true);
				MapFragment.newInstance(options);
			}
			catch (Exception ex){
			}
		}
	}

	/**
	 * When the system reports that a rationale should be shown, a dialog asks first and its OK
	 * button issues the request; otherwise the request goes out at once. Both use REQUEST_LOCATION
	 * as the code.
	 */
	private void requestAccessFineLocation(){

		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Permiso Localización")
					.setMessage("Se necesita el permiso de Geolocalización")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(
									getActivity(),
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									REQUEST_LOCATION);
						}
					})
					.create()
					.show();
		} else {
			ActivityCompat.requestPermissions(
					getActivity(),
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					REQUEST_LOCATION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result of the REQUEST_LOCATION request is read.
		if (requestCode == REQUEST_LOCATION) {
			if (grantResults.length > 0) {
				int REQ = grantResults[0];
			}
		}
	}

	/**
	 * Builds the screen and starts location updates. Everything runs inside one catch, so a
	 * failure at any step silently skips all later steps, such as wiring the buttons or creating
	 * the timer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//Asignamos el Layout que se va a utilizar (aquel que hemos creado dentro de layout)
		try{
			// The fragment draws into the host activity's content view, so every findViewById here
			// searches the activity's layout.
			getActivity().setContentView(R.layout.l_miubicacion);
			ActionBar actionbar = getActivity().getActionBar();
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setDisplayShowTitleEnabled(false);
			ImageView imgview = getActivity().findViewById(R.id.imageView1);
			imgview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				Intent intent = new Intent(getActivity().getApplicationContext(), about.class);
				startActivity(intent);
				}
			});
			imgv = getActivity().findViewById(R.id.imgmapa);
			imgv.setBackground(getResources().getDrawable(R.drawable.roundedtab));
			gen = new c_general(getActivity());
			data _data = new data(getActivity());

			// The map arrives later in onMapReady. If getTipoMapa yields null, intValue throws and
			// the map is not requested.
			if (mMap == null) {
				try {
					_data.getTipoMapa().intValue();
					MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
					mMapFragment.getMapAsync(this);
				}
				catch (Exception ex){
				}
			}

			// A stored -1 means no choice yet, so the normal map is used.
			if(_data.getTipoMapa() == -1){
				tipoMapa = GoogleMap.MAP_TYPE_NORMAL;
			}else{
				tipoMapa = _data.getTipoMapa();
			}

            // Asks for fine location permission on each creation; with it denied, onMapReady and
            // startservice skip their location steps.
            requestAccessFineLocation();

            super.onPause();
			// Highlights the button that matches the stored map type.
			marcarBotones(tipoMapa); 
			Button btnmapa = getActivity().findViewById(R.id.btnmapa);
			// Each map-type button clears all three selections, selects itself, saves the type and
			// applies it at once; mMap must already be set by onMapReady.
			btnmapa.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				desmarcarBotones(); 
				btn = (ToggleButton) v; 
				btn.setSelected(true);	
				data _data = new data(getActivity());
				_data.setTipoMapa(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			});

			Button btnhibrido = getActivity().findViewById(R.id.btnhibrido);
			btnhibrido.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				desmarcarBotones(); 
				btn = (ToggleButton) v; 
				btn.setSelected(true);
				data _data = new data(getActivity());
				_data.setTipoMapa(GoogleMap.MAP_TYPE_HYBRID);
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
			});	

			Button btnsat = getActivity().findViewById(R.id.btnsatelite);
			btnsat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				desmarcarBotones(); 
				btn = (ToggleButton) v; 
				btn.setSelected(true);	
				data _data = new data(getActivity());
				_data.setTipoMapa(GoogleMap.MAP_TYPE_SATELLITE);
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			});

			bestoyaqui = getActivity().findViewById(R.id.btnestoyaqui);
			// Hidden until onLocationChanged receives a fix.
			bestoyaqui.setVisibility(View.GONE);

			bestoyaqui.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					// Registers for updates again so a fresh fix can arrive while the user types.
					startservice();
					setStatusView = v;

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle("Repórtese Móvil CRM");
					alert.setIcon(R.drawable.app40x40);

					// Set an EditText view to get user input 
					final EditText input = new EditText(getActivity());
					input.setTextSize(14);
					input.setMinLines(5);
					input.setMaxLines(50);
					input.setSingleLine(false);
					input.setVerticalScrollBarEnabled(true);
					input.setMovementMethod(ScrollingMovementMethod.getInstance());
					input.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
					input.setHint(R.string.hintInputUbicacion);

					// Rejects the whole inserted chunk if any character is not a letter, digit,
					// space or one of ( ) - , . so pasting "hi!" inserts nothing. Returning ""
					// drops the chunk; null keeps it as is.
					InputFilter filter = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

					for (int i = start; i < end; i++) {
						if (!Character.isLetterOrDigit(source.charAt(i)) &&
								!Character.isSpaceChar(source.charAt(i)) && 
								!Character.toString(source.charAt(i)).equals("(") &&
								!Character.toString(source.charAt(i)).equals(")") &&
								!Character.toString(source.charAt(i)).equals("-") &&
								!Character.toString(source.charAt(i)).equals(",") &&
								!Character.toString(source.charAt(i)).equals(".")
								) { 
							return "";
						}
					}
					return null;
					}
					};

					// The 500-character limit runs before the character filter.
					InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(500), filter};
					input.setFilters(filterArray);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					alert.setView(input);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							String m_Text;
							// Empty or whitespace-only input is sent as the default "Estoy Aquí".
							if (input.getText().toString().trim().length() == 0) {
								m_Text = "Estoy Aquí";
							} else {
								m_Text = input.getText().toString();
							}
							// Turns placeholder tokens into accented letters and punctuation
							// before sending, so ";03;" becomes "á" and "*" becomes a space.
							m_Text = m_Text.replace("!", "í").replace("*", " ");
							m_Text = m_Text.replace(";01;", "ñ").replace(";02;", "Ñ");
							m_Text = m_Text.replace(";03;", "á").replace(";04;", "é");
							m_Text = m_Text.replace(";06;", "ó").replace(";07;", "ú");
							m_Text = m_Text.replace(";08;", "Á").replace(";09;", "É");
							m_Text = m_Text.replace(";10;", "Í").replace(";11;", "Ó");
							m_Text = m_Text.replace(";12;", "Ú").replace(";16;", "-");
							m_Text = m_Text.replace(";13;", "(").replace(";14;", ")");
							m_Text = m_Text.replace(";15;", ",").replace(";25;", ".");
							setStatus(setStatusView, m_Text);
							}
                    });
					alert.show();
					}
			});
			// Stays visible until the first fix arrives.
			lgps = getActivity().findViewById(R.id.ll_nosenalgps);
			lgps.setVisibility(View.VISIBLE);
			countDownTimer = new MyCountDownTimer(startTime, interval);
			startservice();

		}catch(Exception ex){
		}
		
	}

	/**
	 * Clears the selected state of all three map-type buttons before one is selected again.
	 */
	private void desmarcarBotones() {
		Button btn = getActivity().findViewById(R.id.btnmapa);
		btn.setSelected(false);

		btn = getActivity().findViewById(R.id.btnhibrido);
		btn.setSelected(false);

		btn = getActivity().findViewById(R.id.btnsatelite);
		btn.setSelected(false);
	}
	
	/**
	 * Registers this fragment for location updates. With GPS off it shows the toast once and still
	 * picks a provider; with GPS on it needs fine permission, else it returns without registering,
	 * and then adds the GPS status listener. Exceptions, such as having no enabled provider, are
	 * ignored.
	 */
	private void startservice(){
        try {

			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			if (!(gen.GPSOnLine())) {
                if (!preguntoGPS) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.t_gpsrequerido), Toast.LENGTH_LONG).show();
                    preguntoGPS = true;
                }
            }else {
                if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.addGpsStatusListener(this);
            }

            // Asks for the best enabled provider with fine accuracy and altitude; updates come at
            // most every 1000 ms and after 3 m of movement.
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            c.setAltitudeRequired(true);
            proveedor = locationManager.getBestProvider(c, true);

            locationManager.requestLocationUpdates(
                    proveedor,
                    TIEMPO_MIN,
                    3,
                    this);

        }catch (Exception ex){
        }

	}

	/**
	 * Selects the button for the given map type; any other type leaves all three unselected.
	 */
	private void marcarBotones(int tipo) {
	Button btn;

	switch (tipo) {
	case GoogleMap.MAP_TYPE_NORMAL:
		btn = getActivity().findViewById(R.id.btnmapa);
		btn.setSelected(true);
		break;
	case GoogleMap.MAP_TYPE_HYBRID:
		btn = getActivity().findViewById(R.id.btnhibrido);
		btn.setSelected(true);
		break;
	case GoogleMap.MAP_TYPE_SATELLITE:
		btn = getActivity().findViewById(R.id.btnsatelite);
		btn.setSelected(true);
		break;
	default:
		break;
	}
	}

	/**
	 * Starts the four-second lockout; MyCountDownTimer.onFinish clears buttonActivity.
	 */
	private void setDelay(View v) {
		buttonActivity = true; 
		this.vistaActual = v;
		countDownTimer.start();	
	}

	/**
	 * Sends a status report. The lockout starts before any check, so even a report stopped by a
	 * missing setting blocks retries for four seconds. Checks run in order: email present and
	 * valid, password present and valid, company not empty, fix present, network online; each
	 * failure shows a message and returns.
	 */
	public void setStatus(View v, String texto) {
		if (!buttonActivity) {
			final data _data = new data(getActivity());
			ImageView aniView = getActivity().findViewById(v.getId());

			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.animationbutton);
			aniView.startAnimation(anim);

			setDelay(v);
			
			// Only the report button sets source and txt; any other view keeps the values of the
			// last report.
			switch (v.getId()) {
				case R.id.btnestoyaqui:	

				source = R.drawable.estoyaquigde; 
				txt = texto; 
				break;
			
			default:
				break;
			}

            //verifico los datos de configuracion
            if (_data.getUserEmail() == null) {
                showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                return;
            } else {
                // Empty strings are rejected before the validator runs.
                EmailValidator ev = new EmailValidator();
                if (_data.getUserEmail().equals("")
                        ||
                        !ev.validate(_data.getUserEmail())
                        ) {
                    showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return;
                }
            }

            if (_data.getUserPwd() == null) {
                showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                return;
            } else {
                PasswordValidator pv = new PasswordValidator();
                if (_data.getUserPwd().equals("")
                        ||
                        !pv.validate(_data.getUserPwd())
                        ) {
                    showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return;
                }
            }

            if (_data.getUserCompany() == null) {
                showMessage(getResources().getString(R.string.iraconfiguracionserie), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                return;
            }else if (_data.getUserCompany().equals("")) {
                showMessage(getResources().getString(R.string.iraconfiguracionserie), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                return;
            }

			// Without a fix the no-signal panel is shown again.
			if (Glocation == null) {
				showMessage(getResources().getString(R.string.gpsnohadevuelto), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.gpsnohadevueltotitulo));
				lgps.setVisibility(View.VISIBLE);
				return;
			}

			if (gen.isOnline()) {

				// Hides the map container during the call, runs callws in the background, then
				// shows the container, handles the reply, hides the report button and requests a
				// fresh fix for the next report.
				new AsyncTask<String, Void, String>() {
					String res1;

					@Override
					protected void onPreExecute() {
						getActivity().findViewById(R.id.ll1_map).setVisibility(View.GONE);
					}

					@Override
					protected String doInBackground(String... params) {
						// Coordinates go as strings, so -74.0721 becomes "-74.0721"; longitude
						// comes first, matching the callws parameter order.
						res1 = callws("" + Glocation.getLongitude(), "" + Glocation.getLatitude(), txt);
						return res1;
					}

					@Override
					protected void onPostExecute(String result) {
						getActivity().findViewById(R.id.ll1_map).setVisibility(View.VISIBLE);
						resWS(res1, source);
						bestoyaqui.setVisibility(View.GONE);
						startservice();
					}
				}.execute();
			} else {
				showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
			}

		}

	}

	/**
	 * Maps the reply code: "ok" places the marker, four known codes show their own message, and
	 * anything else, including the empty string callws returns on any failure, shows the try-again
	 * message.
	 */
	public void resWS(String res, int source) {
		final data _data = new data(getActivity());

		if (res.equals("ok")) {
			setMarker(source, txt);
		} else if (res.equals("nopass")) {
			showMessage(getResources().getString(R.string.claveincorrecta), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.claveincorrectatitulo));
		} else if (res.equals("nomail")) {
			showMessage(getResources().getString(R.string.usuarionoregistrado) + _data.getUserEmail(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.usuarionoregistradotitulo));
		} else if (res.equals("nocorp")) {
			showMessage(getResources().getString(R.string.nohaygrupovayaconfig), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.nohaygrupovayaconfigtitulo) + _data.getUserCompany());
		} else if(res.equals("noactive2")) {
			showMessage(getResources().getString(R.string.activarusuario), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.activarusuariotitulo));
		} else {
			showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
		}
	}

	/**
	 * HH:mm:ss time of the last marker, shared with the info window adapter.
	 */
	public String formattedDate;
	/**
	 * Adds a marker unless txt is "Saliendo", "Entrando" or "Ocupado"; those only move the camera
	 * to zoom 15. The adapter reads txt, source and formattedDate when a window opens, so each
	 * marker's window shows the values of the latest report.
	 */
	private void setMarker(int source,String txt) {
	
	Calendar c = Calendar.getInstance();
	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	formattedDate = df.format(c.getTime());

	if (!txt.equals("Saliendo")&&!txt.equals("Entrando")&&!txt.equals("Ocupado")){
	marker = mMap.addMarker(new MarkerOptions()
	.position(new LatLng(Glocation.getLatitude(),Glocation.getLongitude()))
	.title(txt)
	.snippet(formattedDate)
	.icon(BitmapDescriptorFactory.fromResource(R.drawable.estoyaquipeq)));
	}

	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Glocation.getLatitude(),Glocation.getLongitude()),15));

	mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker arg0) {
	
		ContextThemeWrapper cw = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.Transparent);
			
		LayoutInflater inflater = (LayoutInflater) cw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.infowindowlayout, null);
	
		TextView msg = v.findViewById(R.id.msg);
		TextView time = v.findViewById(R.id.time);
		ImageView img = v.findViewById(R.id.img); 	
		img.setImageResource(source);
		
		if (txt.equalsIgnoreCase("Estoy aquí")) {
			msg.setText(getResources().getString(R.string.Estoyaqui));
		}else{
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

	if (marker == null) return; // no marker yet for a status report

	//Animation
	 final Handler handler = new Handler();
	    final long startTime = SystemClock.uptimeMillis();
	    final Projection proj = mMap.getProjection();
	    final LatLng markerLatLng = marker.getPosition();
	    Point startPoint = proj.toScreenLocation(markerLatLng);
	    startPoint.offset(0, -100);
	    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
	    final long duration = 2000;
	    final BounceInterpolator interpolator = new BounceInterpolator();
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
			try{
	            long elapsed = SystemClock.uptimeMillis() - startTime;
	            float t = interpolator.getInterpolation((float) elapsed / duration);
	            double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
	            double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
	            marker.setPosition(new LatLng(lat, lng));
	            if (t < 1.0) {
	                // Post again 16ms later.
	                handler.postDelayed(this, 16);
	            } 
			}catch(Exception ex){
				}
	        }
	    });

		// Exceptions from showing the info window are ignored.
		try {
		marker.showInfoWindow();
		}catch(Exception ex){
		}

	}

	/**
	 * Last view passed to setDelay.
	 */
	public View vistaActual;

	/**
	 * Calls the CheckIntoken SOAP 1.1 operation with .NET-style encoding and returns its result
	 * code, such as "ok". Properties go in a fixed order: id, device 2, pwd, email, longitude,
	 * latitude, company, autocheck 0, password, status text. Any exception or Error leaves the
	 * empty string, which resWS treats as failure.
	 */
	private String callws(String lon, String lat, String estado) {
	String resultado = "";

	try {
	String SOAP_ACTION = "http://tempuri_reportesecom.org/CheckIntoken";
	String METHOD_NAME = "CheckIntoken";
	String NAMESPACE = "http://tempuri_reportesecom.org/";
	String URL = "https://ws.servicio-movil.example/ws/servicio.asmx?WSDL";
	data _dataWS = new data(getActivity());

	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	PropertyInfo id = new PropertyInfo();
	id.setName("id");
	id.setValue(_dataWS.getgcmId());
	id.setType(String.class);
	request.addProperty(id);
	PropertyInfo device = new PropertyInfo();
	device.setName("device");
	device.setValue(2);
	device.setType(int.class);
	request.addProperty(device);
	PropertyInfo pwd = new PropertyInfo();
	pwd.setName("pwd");
	pwd.setValue("WS_PASSWORD_PLACEHOLDER");
	pwd.setType(String.class);
	request.addProperty(pwd);
	PropertyInfo myname = new PropertyInfo();
	myname.setName("myname");
	myname.setValue(_dataWS.getUserEmail());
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
	id_corp.setValue(_dataWS.getUserCompany());
	id_corp.setType(String.class);
	request.addProperty(id_corp);

	PropertyInfo autocheck = new PropertyInfo();
	autocheck.setName("autocheck");
	autocheck.setValue(0);
	autocheck.setType(int.class);
	request.addProperty(autocheck);

	PropertyInfo clavePI = new PropertyInfo();
	clavePI.setName("clave");
	clavePI.setValue(_dataWS.getUserPwd());
	clavePI.setType(String.class);
	request.addProperty(clavePI);

	PropertyInfo p_estado = new PropertyInfo();
	p_estado.setName("estado");
	p_estado.setValue(estado);
	p_estado.setType(String.class);
	request.addProperty(p_estado);

	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
			SoapEnvelope.VER11);
	envelope.dotNet = true;
	envelope.setOutputSoapObject(request);
	// 60 * 10 * 1000 = 600000 ms, a ten-minute timeout.
	int Timeout = (60 * 10) * 1000;
	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
	try {
		androidHttpTransport.call(SOAP_ACTION, envelope);
		// The code sits at property 1 of the response, then property 0 three levels down; any
		// other shape throws and leaves resultado empty.
		SoapObject responseBody = (SoapObject) envelope.getResponse();
		SoapObject ds_wsres = (SoapObject) responseBody.getProperty(1);
		SoapObject dt_wsres = (SoapObject) ds_wsres.getProperty(0);
		SoapObject r_wsres = (SoapObject) dt_wsres.getProperty(0);
		resultado = r_wsres.getProperty(0).toString();

	} catch (Exception ex) {
	}
	} catch (Error e) {
	}
	return resultado;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Each selection adds a new instance to the activity's content area; Errors are caught and
	 * dropped.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        try {
            mFragment = new c_miubicacion();
            ft.add(android.R.id.content, mFragment);
            ft.attach(mFragment);
        }catch(Error err){
            err.getMessage().toString();
        }
	}

	/**
	 * Clears the tab image background and removes the instance added by onTabSelected, if there is
	 * one.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ImageView imgview = tab.getCustomView().findViewById(R.id.imgmapa);
		imgview.setBackgroundDrawable(null);
		if (mFragment != null){
		// Remove the fragment
		ft.remove(mFragment);
		}
	
	}

	/**
	 * Removes the map fragment; commitAllowingStateLoss allows this after state is saved, where
	 * commit would throw.
	 */
	public void onDestroyView() {
		super.onDestroyView();

		MapFragment f = (MapFragment) getFragmentManager()
		.findFragmentById(R.id.mapa);
		if (f != null) 
		getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();

		} //onDestroyView
	
	/**
	 * Opens the alertdialog activity with message, type, yes/no flag, title and a width of 92% of
	 * the screen, so 1080 px gives 1080 - 86 = 994. The request code is always MY_CUSTOM_DIALOG,
	 * whatever tipo is.
	 */
	public void showMessage(String mensaje,int tipo,boolean yesno, String titulo){
		Intent i = new Intent(getActivity() , alertdialog.class);
		i.putExtra("mensaje", mensaje);
		i.putExtra("tipo",tipo);
		i.putExtra("yesno", yesno);
		i.putExtra("titulo", titulo);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(getActivity().getWindow().getAttributes());

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		width = width-((width*8)/100);
		i.putExtra("width",width);
		startActivityForResult(i, MY_CUSTOM_DIALOG);
	}

	/**
	 * Ignores results without data. An OK message dialog stores "resultado" (default -1) in
	 * respuesta; an OK input dialog sends "resultadoInput" to setStatus without the placeholder
	 * rewrite.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		int res = data.getIntExtra("resultado", -1);

		switch (requestCode) {
            case MY_CUSTOM_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    respuesta = res;
				}//result OK
				break;

            case MY_INPUT_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    setStatus(setStatusView, data.getExtras().getString("resultadoInput"));
				}//result OK
				break;
		}

	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-registers with the last chosen provider at 1000 ms and 0 m once startservice has set both
     * fields. super.onResume runs on every path, including the early return.
     */
    @Override
    public void onResume() {

		try {
			if (locationManager != null && proveedor != null){

				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&&
						ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
					Toast.makeText(getActivity(), "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
					super.onResume(); return;
				}

                locationManager.requestLocationUpdates(
                        this.proveedor,
                        TIEMPO_MIN,
                        DISTANCIA_MIN,
                        this);

			}

        }catch(Error err){
        }

        super.onResume();
    }

	/**
	 * Stops location updates and GPS status callbacks, then asks for permission again;
	 * super.onPause runs on every path.
	 */
	@Override
	public void onPause() {

        if (locationManager!=null) {

			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				Toast.makeText(getActivity(), "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
				super.onPause(); return;
			}

            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }

        requestAccessFineLocation();

		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		if (isScreenOn){
			MapFragment f = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.mapa);
		}
		super.onPause();
	}

    /**
     * Registers with GPS if enabled, else with the network provider, at 0 ms and 0 m so every
     * update is delivered; with neither enabled nothing is registered.
     */
    private void switchProveedor() {

		try {

        	if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				Toast.makeText(getActivity(), "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
				return;

			}

        	if (locationManager == null) {
            	locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        	}

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, this);
            }
		}
		catch (Exception ex){
			data _data = new data(getActivity());
			_data.escribeLog("c_miubicacion:onStatusChanged"+ex.getMessage());
		}

    }

	/**
	 * Shows the report button, hides the no-signal panel, stores the fix and centres the camera at
	 * zoom 15. It then unregisters updates and the GPS listener, so each registration gives one
	 * fix until startservice, onResume or switchProveedor registers again.
	 */
	@Override
	public void onLocationChanged(Location location){
		if (location != null){
			this.bestoyaqui.setVisibility(View.VISIBLE);
			this.lgps.setVisibility(View.GONE);

			if (location!=this.mLocation){

				Glocation = location;
			}
			
				CameraUpdate center =
						CameraUpdateFactory.newLatLngZoom(new LatLng(Glocation.getLatitude(),
								Glocation.getLongitude()), 15);

				mMap.animateCamera(center);

			try {

				// A fix from a non-GPS provider while GPS is disabled shows the GPS-required
				// toast.
				if (location.getProvider().toLowerCase()!=LocationManager.GPS_PROVIDER){
					if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						Toast.makeText(getActivity(), getResources().getString(R.string.t_gpsrequerido), Toast.LENGTH_LONG).show();
					}
				}

				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&&
						ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
					Toast.makeText(getActivity(), "El usuario no ha concedido permisos para geolocalizacion", Toast.LENGTH_SHORT).show();
					return;
				}

				mLastLocationMillis = SystemClock.elapsedRealtime(); // le estoy diciendo onGPSchanged - mantengo el reloj del gps
				locationManager.removeUpdates(this);
				locationManager.removeGpsStatusListener(this);
			}
			catch (Exception ex){
			}
		}
	}

    /**
     * Each provider enable, disable or status event runs switchProveedor, which registers again
     * with the best provider now enabled.
     */
    @Override
    public void onProviderDisabled(String provider) {
		try {
			switchProveedor();
		}
		catch (Exception ex){
			_data.escribeLog("c_miubicacion:onProviderDisabled"+ex.getMessage());
		}
    }

	@Override
	public void onProviderEnabled(String provider) {
		try {
			switchProveedor();
		}
		catch (Exception ex){
			_data.escribeLog("c_miubicacion:onProviderEnabled"+ex.getMessage());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			switchProveedor();
		}
		catch (Exception ex){
			_data.escribeLog("c_miubicacion:onStatusChanged"+ex.getMessage());
		}
	}


	/**
	 * Inner class, so onFinish writes the fragment's own buttonActivity; ticks are ignored.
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
		public void onTick(long millisUntilFinished) {}	
	}

	/**
	 * Built in the constructor; used only for logging in the provider callbacks.
	 */
	data _data;
	/**
	 * Marker added by the last report; null until the first report with a marker, and setMarker
	 * skips the animation while null.
	 */
	public Marker marker;

	/**
	 * First fix sets both fix flags. On satellite status, time since the last fix decides the
	 * panel: 3000 ms is within the 5000 ms window and hides it if there was no fix; 6000 ms clears
	 * hasGPSFix and shows it.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					break;

				case GpsStatus.GPS_EVENT_STOPPED:
					break;

				case GpsStatus.GPS_EVENT_FIRST_FIX:
					hasGPSFix = true;
					GPSSetFirstFix = true;
					break;

				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					tiempo = (SystemClock.elapsedRealtime() - mLastLocationMillis);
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
