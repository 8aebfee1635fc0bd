/*
 * Shows one task passed as a pipe-separated string in the "data" extra, fills the screen from its
 * fields, and lets the user complete, cancel or postpone the task through SOAP calls. onCreate
 * parses the record and, when online with field 9 equal to "true", marks the task read on a
 * background thread. Each action button opens alertdialog through showMessage. onActivityResult
 * reads the answer and, on a yes (resultado 1), wsservice_accion sends the state held in estado
 * together with the encoded comment. After a successful send it stores dt_dia, dt_mes and dt_anno
 * through data and starts MainActivity with esTareas set.
 */
package com.zalvadex.reportese;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class detalle_tarea extends Activity{
	EditText _comentario;
	TextView dt_detalle;
	public String data;
	LinearLayout ll_datosTarea;
	LinearLayout ll_processTarea;
	/**
	 * State code sent as idtipo: the buttons set 1 (complete), 2 (cancel) or 3 (pending), and it
	 * stays 0 until one of them is pressed.
	 */
	String estado = "0";
	/**
	 * Last dialog answer taken from the "resultado" extra: -1 for no or none, 1 for yes.
	 * onPostExecute only leaves the screen when it is 1.
	 */
	int respuesta = -1;
	private c_general gen;
	/**
	 * Request code used by showMessage and matched in onActivityResult.
	 */
	private final static int MY_CUSTOM_DIALOG = 0;
	private static final String SOAP_ACTION = "http://tempuri_tasks.example/upd_unread";
	private static final String METHOD_NAME = "upd_unread";
	private static final String NAMESPACE = "http://tempuri_tasks.example/";
	private static final String URL = "https://ws.example/taskweb/tasksws.asmx?WSDL";
	/**
	 * Date parts received from the caller, written back through data's setters after a successful
	 * state change and before MainActivity is started.
	 */
	public int dt_dia = 0;
	public int dt_mes = 0;
	public int dt_anno = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		//locks the screen on portrait orientation
		super.onConfigurationChanged(newConfig);	
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.detalle_tarea);
			ActionBar actionbar = getActionBar(); 
			actionbar.setCustomView(R.layout.mnu_dtask);
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			dt_detalle = findViewById(R.id.dt_detalle);
			gen = new c_general(this);
			//recover data
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				// Record fields read in this class: 0 id, 1 client, 2 detail, 3 date, 4 address, 5
				// phones, 6 contact, 7 and 8 passed on as clat and clon, and 9 the flag compared
				// with "true".
				this.data = extras.getString("data");
				this.dt_dia = extras.getInt("dt_dia");			
				this.dt_mes = extras.getInt("dt_mes");
				this.dt_anno = extras.getInt("dt_anno");
			}

			//mark task as read
			if(gen.isOnline() && this.data.split("\\|")[9].equals("true"))
			{
				// The SOAP call runs off the UI thread because Android forbids network access on
				// the main thread; nothing waits for its result.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						wservice_caller();
						return null;
					}
				}.execute();
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN 
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			///Get the data of the task
			if(this.data != null)
			{
				ll_processTarea = findViewById(R.id.ll_processTarea);
				// Hidden here and shown by wsservice_accion as the progress panel while a state
				// change is being sent.
				ll_processTarea.setVisibility(View.GONE);	
				ll_datosTarea = findViewById(R.id.ll_datosTarea);
				TextView fecha = findViewById(R.id.dt_fecha);		
				// The date field is split on spaces. Tokens 0 and 2 are looked up as string
				// resource names, and the other tokens are copied with spaces around them, so
				// tokens [t0, 12, t2, 2020] give " " + text(t0) + " 12 " + text(t2) + " 2020 ".
				String []arrFecha = this.data.split("\\|")[3].split(" ");
				String nFecha = " ";
				String packageName = "com.zalvadex.reportese";
				for(int i= 0; i< arrFecha.length; i++)
				{
					// getIdentifier returns 0 when no resource has that name, and getString(0)
					// then throws. The outer catch logs it, and the remaining views stay unfilled.
					int resId = getResources().getIdentifier(arrFecha[i], "string", packageName);
					if(i == 0 || i==2)
						nFecha += getResources().getString(resId);
					else
						nFecha += " " + arrFecha[i] + " ";

				}				
				fecha.setText(nFecha);		
				TextView cliente = findViewById(R.id.dt_cliente);
				cliente.setText(this.data.split("\\|")[1]);				
				dt_detalle.setText(this.data.split("\\|")[2]);
				// Lets a long detail text scroll inside its fixed-size TextView.
				dt_detalle.setMovementMethod(new ScrollingMovementMethod());
				TextView telefonos = findViewById(R.id.dt_telefonos);
				telefonos.setText(this.data.split("\\|")[5]);
				TextView contacto = findViewById(R.id.dt_contacto);
				contacto.setText(this.data.split("\\|")[6]);
				TextView direccion = findViewById(R.id.dt_direccion);
				direccion.setMovementMethod(new ScrollingMovementMethod());
				direccion.setText(this.data.split("\\|")[4]);

				_comentario = findViewById(R.id.dt_comentario);

				//mostrar el formulario info
				Button _btnInfo = findViewById(R.id.btnInfo);
				_btnInfo.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Intent idetalle = new Intent(detalle_tarea.this, c_info.class);
						// The info page is addressed by the task id in field 0.
						String uri = "https://ws.example/taskweb/info.aspx?id=" + data.split("\\|")[0];
						idetalle.putExtra("idtarea", uri); 
						startActivity(idetalle);
					}
				});

				//abre mapa
				Button _btnUbica = findViewById(R.id.btnUbica);
				_btnUbica.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Intent idetalle = new Intent(detalle_tarea.this, c_ubicacion.class);
						idetalle.putExtra("clat", data.split("\\|")[7]);
						idetalle.putExtra("clon", data.split("\\|")[8]);
						idetalle.putExtra("cliente", data.split("\\|")[1]);
						startActivity(idetalle);
					}
				});

				//completa la tarea
				Button _btncompleta = findViewById(R.id.btncompleta);
				_btncompleta.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {					
						c_general gen = new c_general(detalle_tarea.this);
						if(gen.isOnline())
						{
							// Completing needs no comment, so validarAccion is not called here and
							// tipo 1 goes straight to the dialog.
							showMessage(getResources().getString(R.string.confirmecompleta), 1, true, getResources().getString(R.string.estaseguro));
							// estado is assigned after the dialog is launched, which is still
							// before its answer comes back through onActivityResult.
							estado = "1";
						}
						else						
							showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), 0, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));

					}
				});	

				//cancela la tarea
				Button _btncancelada = findViewById(R.id.btncancelada);
				_btncancelada.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						c_general gen = new c_general(detalle_tarea.this);
						if(gen.isOnline())
						{
							// Cancelling requires a comment. Without one, a plain message without
							// yes/no is shown and estado is not changed.
							if(validarAccion(2))
							{
								showMessage(getResources().getString(R.string.confirmecancelar), 2, true, getResources().getString(R.string.estaseguro));
								estado = "2";
							}
							else
								showMessage(getResources().getString(R.string.nocomentariocancelar), 2, false, getResources().getString(R.string.nohaingresadocomentario));
						}
						else						
							showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), 0, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));

					}
				});	

				//pende la tarea
				Button _btnpendiente = findViewById(R.id.btnpendiente);
				_btnpendiente.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						c_general gen = new c_general(detalle_tarea.this);
						if(gen.isOnline())
						{
							if(validarAccion(3))
							{
								showMessage(getResources().getString(R.string.confirmependiente), 3, true, getResources().getString(R.string.estaseguro));
								estado = "3";	
							}
							else
								showMessage(getResources().getString(R.string.nocomentariopendiente), 3, false, getResources().getString(R.string.nohaingresadocomentario));
						}
						else						
							showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), 0, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
					}
				});

				//atras
				Button _imgatras = actionbar.getCustomView().findViewById(R.id.mnu_atras);
				// onKeyDown and onKeyUp consume the back key, so this action bar button is the way
				// back. It starts MainActivity with esTareas true.
				_imgatras.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra("esTareas", true);
						startActivity(intent);
					}
				});
			}

		} catch (Exception e) {
			// Any setup failure is logged through data's escribeLog, prefixed with the method
			// name. The activity stays open with whatever views were already filled.
			data _data = new data(this);
			_data.escribeLog("detalle_tarea.onCreate:" + e.getMessage());
		}
	}

	//control on state changes
	@SuppressWarnings("deprecation")
	@Override
	public void onStop()
	{
		super.onStop();

		// The activity finishes only when it is stopped while the screen is on. A stop caused by
		// the screen turning off keeps the task open. isScreenOn is deprecated, hence the
		// suppression.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		boolean isScreenOn = pm.isScreenOn();  		
		if (isScreenOn)
			finish(); 
	}

	///a comment is required for actions other than completing the task
	private boolean validarAccion(int tipo)
	{
		// Returns true only when tipo is above 1 and the comment has at least one character; tipo
		// 0 or 1 always gives false. A comment made only of spaces counts as present.
		boolean res = false;
		if (tipo > 1)
		{
			String strcomentario = _comentario.getText().toString();
			if (strcomentario.length() > 0 && strcomentario!= "")
				res = true;
		}
		return res;
	}

	///WS for mark task as read
	private void wservice_caller() 
	{		
		try
		{
			// Sends idtarea (field 0) and pwd to upd_unread. The response is not read, and any
			// exception is dropped, so a failure leaves the task unread without notice.
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo idtarea = new PropertyInfo();
			idtarea.setName("idtarea");
			idtarea.setValue(this.data.split("\\|")[0]);
			idtarea.setType(String.class);
			request.addProperty(idtarea);

			PropertyInfo pwd = new PropertyInfo();
			pwd.setName("pwd");
			pwd.setValue("YOUR_UPD_UNREAD_PASSWORD");
			pwd.setType(int.class);
			request.addProperty(pwd);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// With dotNet set, ksoap2 serializes the request in the form ASP.NET services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(SOAP_ACTION, envelope);
		}
		catch (Exception e) {

		}
	}

	///WS for do the task
	private void wsservice_accion() 
	{	
		// Sends the change of state and then returns to the list or restores the form. It runs
		// only after a yes in the confirmation dialog.
		new AsyncTask<String, Void, String>() 
		{
			String lws;

			// onPreExecute runs on the UI thread. It shows the progress panel and copies the
			// comment here, so doInBackground never touches the EditText.
			@Override
			protected void onPreExecute() 
			{
				//set the proccesstask layout to visible
				ll_processTarea.setVisibility(View.VISIBLE);
				ll_datosTarea.setEnabled(false);
				//codify the text for web service can read the html elements
				lws = _comentario.getText().toString();
			}

			@Override
			protected String doInBackground(String... url) 
			{
				// An empty comment is sent unencoded as an empty string. replaceAll takes a regex,
				// so the parentheses are escaped. Each code holds only digits and semicolons, so
				// later rules never rewrite earlier codes. For example, "Año (1)" becomes
				// "A;01;o;00;;13;1;14;".
				if (lws.length() > 0)
				{
					lws = lws.replaceAll(" ", ";00;");
					lws = lws.replaceAll("ñ", ";01;");
					lws = lws.replaceAll("Ñ", ";02;");
					lws = lws.replaceAll("á", ";03;");
					lws = lws.replaceAll("é", ";04;");
					lws = lws.replaceAll("í", ";05;");
					lws = lws.replaceAll("ó", ";06;");
					lws = lws.replaceAll("ú", ";07;");
					lws = lws.replaceAll("Á", ";08;");
					lws = lws.replaceAll("É", ";09;");
					lws = lws.replaceAll("Í", ";10;");
					lws = lws.replaceAll("Ó", ";11;");
					lws = lws.replaceAll("Ú", ";12;");
					lws = lws.replaceAll("\\(", ";13;");
					lws = lws.replaceAll("\\)", ";14;");
					lws = lws.replaceAll(",", ";15;");
					lws = lws.replaceAll("-", ";16;");					
				}				

				//setting up the SOAP
				SoapObject request = new SoapObject(NAMESPACE, "changetipotarea");
				PropertyInfo idtarea = new PropertyInfo();
				idtarea.setName("idtarea");
				idtarea.setValue(data.split("\\|")[0]);
				idtarea.setType(String.class);
				request.addProperty(idtarea);
				PropertyInfo idtipo = new PropertyInfo();
				idtipo.setName("idtipo");
				idtipo.setValue(estado);
				idtipo.setType(String.class);
				request.addProperty(idtipo);
				PropertyInfo comentario = new PropertyInfo();
				comentario.setName("comentario");
				comentario.setValue(lws);
				comentario.setType(String.class);
				request.addProperty(comentario);
				//creates and call the web service
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);		       
				try
				{
					//this is the actual part that will call the webservice
					androidHttpTransport.call(NAMESPACE + "changetipotarea", envelope);
					// Get the SoapResult from the envelope body.
					SoapObject result = (SoapObject)envelope.getResponse();
				}
				catch (Exception e) 
				{
					// A non-null return tells onPostExecute that the change failed; null means the
					// call completed.
					return e.toString();
				}
				return null;	            
			}

			@Override
			protected void onPostExecute(String result)
			{
				// On failure the panel is hidden, the form is enabled again and the retry message
				// is shown.
				if (result != null) // the state did not change: stay on the task
				{
					ll_processTarea.setVisibility(View.GONE);
					ll_datosTarea.setEnabled(true);
					showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), 0, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
				}
				else if(respuesta == 1)
				{
					// On success the caller's date goes back through data before the task list is
					// reopened.
					data _data = new data(getApplicationContext());
					_data.setv_dia(dt_dia);			
					_data.setv_mes(dt_mes);
					_data.setv_anno(dt_anno);

					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.putExtra("esTareas", true);
					startActivity(intent);
				}

			}

		}.execute();
	}

	///Dialog Alert
	public void showMessage(String mensaje, int tipo, boolean yesno, String titulo)
	{
		// Launches alertdialog for a result. tipo, yesno and titulo are passed through, and
		// resultado starts at -1 so that a dialog closed without an answer reads as no.
		Intent i = new Intent(this, alertdialog.class);
		i.putExtra("mensaje", mensaje);
		i.putExtra("tipo", tipo);
		i.putExtra("yesno", yesno);
		i.putExtra("titulo", titulo);
		i.putExtra("resultado", -1); // no, yes (-1, 1)

		//calc the size of the message		
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(getWindow().getAttributes());
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		int width = screenSize.x;
		// The dialog gets 92% of the screen width, with integer maths. For example, 1080 -
		// 1080*8/100 = 1080 - 86 = 994.
		width = width - (width*8/100);
		i.putExtra("width", width);			

		//calls the alertdialog
		startActivityForResult(i, MY_CUSTOM_DIALOG);
	}

	//return from alertmessage
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A missing result intent counts as -1 (no).
		int res = data != null ? data.getIntExtra("resultado", -1) : -1;       

		switch (requestCode) 
		{
		case MY_CUSTOM_DIALOG:
			// Only RESULT_OK updates respuesta. Any other result code sends nothing.
			if(resultCode == RESULT_OK)
			{
				//procesar la respuesta								
				respuesta = res;		
				if(respuesta == 1)
				{
					//ir procesar la tarea
					wsservice_accion();
				}			
			}
			break;		
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and menu are consumed on both key down and key up, so neither reaches the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}	

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}		  

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}	

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}	

		return super.onKeyUp(keyCode, event);
	}	
}
