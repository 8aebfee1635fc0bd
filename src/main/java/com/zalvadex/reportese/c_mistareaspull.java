/*
 * Shows the signed-in user's tasks, grouped by date, in an expandable list, and offers a month
 * calendar for picking the day to load, with all data fetched from a SOAP web service. onCreate
 * takes over the host activity's layout and wires the buttons. onStart restores the stored date
 * and calls cargaDatos, which runs call() on a background thread and rebuilds the adapter from the
 * shared grupos SparseArray. markTaskDaysInCalendar runs Task4Calendar in the background to mark
 * days that have tasks, and keeps those rows in tc so month changes can re-mark them. Swipes on a
 * row either open the location screen or start the task through IniciarTarea, with the dialog
 * answer arriving in onActivityResult. The selected day, month and year live both in the v_ fields
 * and in the data store, and 0/0/0 means every task.
 */
package com.zalvadex.reportese;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.disegnator.robotocalendar.RobotoCalendarView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the fragment shown under an action-bar tab and also as the calendar's listener.
 * onTabSelected creates a new instance of this same class for each selection instead of reusing
 * the current one.
 */
public class c_mistareaspull extends Fragment implements ActionBar.TabListener,
        RobotoCalendarView.RobotoCalendarListener {
    /**
     * Set to the current activity each time cargaDatos runs; the menu and all-tasks click handlers
     * and the adapter constructor use it.
     */
    private Activity act;
    /**
     * Request code for every alertdialog launch made by showMessage; onActivityResult acts only on
     * this code.
     */
    private static final int MY_CUSTOM_DIALOG = 0;
    /**
     * Each action is paired with its method name: the plain pair asks for the whole task list, and
     * the _c pair asks for tasks on a given date or for calendar marks.
     */
    private static final String SOAP_ACTION = "http://tempuri.example/listatareas";
    final String SOAP_ACTION_c = "http://tempuri.example/listatareascalendar";
    private static final String METHOD_NAME = "listatareas";
    final String METHOD_NAME_c = "listatareascalendar";
    /**
     * Prefixes the method names and also forms the action for the initarea call, which has no
     * constant of its own.
     */
    private static final String NAMESPACE = "http://tempuri.example/";
    /**
     * Every call in this class, including initarea, goes to this one endpoint.
     */
    private static final String URL = "https://service.example/web/ws.asmx?WSDL";
    String children = "";
    String[] dato;
    /**
     * call() sets this to true after a completed request and when it ends in a generic exception.
     * The validation failures and the Error and timeout paths leave it unchanged. For a null
     * result, onPostExecute shows the retry dialog only while it is true, then clears it.
     */
    boolean esValido = false;
    LinearLayout calendario;
    ExpandableListView listView;
    /**
     * Rows from the last Task4Calendar call, each as field0|field1|field2|field3|. Field 0 is
     * passed as the day style and fields 1 to 3 are parsed as yyyy/MM/dd. setTaskByDate reuses
     * them after a month change without going back to the server.
     */
    List<String> tc;
    /**
     * Timeout given to each HttpTransportSE, in milliseconds, so 10 seconds.
     */
    int timeOutws = 10000;
    /**
     * Replaced on every successful cargaDatos. The calendar handlers toggle setClickable so that
     * list taps are ignored while the calendar is open.
     */
    adaptador adapter;
    Button mnu_item;
    /**
     * Progress header; each background task looks it up again in onPreExecute before showing it.
     */
    LinearLayout ll_processTareaHeader;
    ImageView imgv;
    /**
     * Last value the dialog returned under the resultado extra, or -1 when none came back.
     */
    int respuesta = -1;
    /**
     * Instance created in onTabSelected and removed again in onTabUnselected.
     */
    private Fragment mFragment;
    /**
     * Position of the row that was last half-swiped.
     */
    int pos = 0;
    /**
     * Id of the last swiped task; IniciarTarea sends it as idtarea and the full swipe passes it as
     * taskId.
     */
    String TaskId = "";
    Context thisContext;
    /**
     * Set when an initarea response has properties. When the next dialog closes with result 0, the
     * list reloads once and this is cleared.
     */
    boolean tareaIniciada = false;
    TextView txttareas;
    /*****************************/
    int diasSeleccionados = 0;

    /**
     * Shared by call(), which clears and refills it on a background thread, and by the adapter
     * that displays it. Keys run 0 to n-1 in the order groups are appended, which matches the
     * expandGroup loop.
     */
    SparseArray<grupo_tarea> grupos = new SparseArray<grupo_tarea>();
    /**
     * The date that was loaded last; all three are 0 in all-tasks mode. Task4Calendar sends these
     * values as dia, mes and anno.
     */
    private int v_dia = 0;
    private int v_mes = 0;
    private int v_anno = 0;
    /**
     * Used only to write log lines from catch blocks and handlers.
     */
    data _data = new data(getActivity());
    ///////////////////////////////////////////////////////////////////
    private RobotoCalendarView robotoCalendarView;
    /**
     * Offset in months from the current month; 0 is this month, -1 the previous one.
     * updateCalendar adds it to today's date.
     */
    private int currentMonthIndex;
    /**
     * Month now shown in the calendar. Its zero-based MONTH plus one is compared with the month
     * field of each tc row.
     */
    private Calendar currentCalendar;

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Any configuration change delivered here forces the activity back to portrait after the
        // default handling.
        super.onConfigurationChanged(newConfig);
        //now FIX top layout so it looks like it orientation did not change
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    /**
     * Must run before onStart, because switchBotones and cargaDatos rely on the calendario and
     * mnu_item views found here. Views are taken from the activity's own content view rather than
     * from a fragment view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Replaces the whole activity layout, so every findViewById below resolves against
        // l_mistareaspull.
        getActivity().setContentView(R.layout.l_mistareaspull);
        // The application context is kept so that onDestroyView can still open the data store.
        thisContext= getActivity().getApplicationContext();
        robotoCalendarView = getActivity().findViewById(R.id.robotoCalendarPicker);
        listView = getActivity().findViewById(R.id.elv1P);
        // Removes the default expand and collapse arrow of each group.
        listView.setGroupIndicator(null);
        ActionBar actionbar=getActivity().getActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        ImageView tabImage = getActivity().findViewById(R.id.imageView1);
        // Tapping the header image opens the about screen.
        tabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent= new Intent(getActivity().getApplicationContext(),about.class);
                startActivity(intent);
            }
        });
        mnu_item=getActivity().findViewById(R.id.mnu_tarea);
        calendario = getActivity().findViewById(R.id.calendario);
        calendario.setEnabled(true);
        //////////////////////////////////////////
        imgv=getActivity().findViewById(R.id.imgtask);
        // Highlights the tab image; onTabUnselected clears this background again.
        imgv.setBackground(getResources().getDrawable(R.drawable.roundedtab));
        // The gesture listener takes over touches on the list and reports full swipes, half swipes
        // and clicks to swipeListener.
        ListViewSwipeGesture touchListener=new  ListViewSwipeGesture(listView, swipeListener, getActivity());
        touchListener.SwipeType=ListViewSwipeGesture.Double;
        listView.setOnTouchListener(touchListener);

        // Local final copy of the same view as the field, so the anonymous listeners below can
        // capture it.
        final Button mnu_item=getActivity().findViewById(R.id.mnu_tarea) ;
        mnu_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens calendar mode. It blocks list taps, clears the stored all-tasks flag,
                // returns to the current month, starts the background fetch of marked days and
                // redraws the calendar at once.
                data dta = new data(act);
                try {
                    adapter.setClickable=false;
                    try{
                        dta.set_todas(false);
                    } catch (Exception ex) {
                        _data.escribeLog("mnu_tarea.onClick:  " + ex.getMessage());
                    }
                    // Always restart at the current month when the calendar is opened.
                    currentMonthIndex = 0;
                    // Both branches start the same fetch and redraw. With an empty list the
                    // calendar is shown at once; otherwise it appears only when the fetch finds a
                    // row in the shown month.
                    if (adapter.getGroupCount()>0){
                        // The fetch is asynchronous, so updateCalendar below draws first with the
                        // old tc and the new marks are applied later in onPostExecute.
                        markTaskDaysInCalendar();
                        updateCalendar();
                    } else {
                        markTaskDaysInCalendar();
                        updateCalendar();
                        calendario.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex){
                    // A failure here, such as a null adapter before the first load, is only
                    // logged.
                    dta.escribeLog("Error: "+ex.getMessage());
                }
            }
        });

        Button btntodas=getActivity().findViewById(R.id.btntodas) ;
        // Switches to all-tasks mode. It hides the calendar and stores 0/0/0 with the todas flag,
        // so a later onStart also loads everything. Loading with day 0 makes call() use
        // listatareas without date properties.
        btntodas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mnu_item.setText(getResources().getString(R.string.ctl_tareasTodas));
                calendario.setVisibility(View.GONE);
                v_dia=0;
                v_anno=0;
                v_mes=0;
                data dta=new data(act);
                dta.setv_dia(v_dia);
                dta.setv_mes(v_mes);
                dta.setv_anno(v_anno);
                dta.set_todas(true);

                // The fetch runs in the background and builds a new adapter when it finishes; the
                // next line acts on the adapter present now.
                cargaDatos(v_dia,v_mes,v_anno);
                adapter.setClickable=true;
            }
        });

        Button btncerrar=getActivity().findViewById(R.id.btncerrar) ;
        // Closes the calendar without loading anything and allows list taps again.
        btncerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendario.setVisibility(View.GONE);
                adapter.setClickable=true;
            }
        });
        // The calendar then calls onDateSelected and the two arrow handlers in this class.
        robotoCalendarView.setRobotoCalendarListener(this);

        currentMonthIndex = 0;
        currentCalendar = Calendar.getInstance();
        // Marks today as the starting state; updateCalendar redraws from currentMonthIndex later.
        robotoCalendarView.markDayAsCurrentDay(currentCalendar.getTime(), currentMonthIndex);
    }
    /**
     * Sends initarea with the current TaskId and the fixed service password. The progress header
     * is shown and the buttons are disabled for the duration. Each response property becomes a
     * dialog whose text is the part after '=' in the second ';' segment; for example
     * "a=1;msg=Started" yields "Started". Any response property also sets tareaIniciada, so a
     * later dialog result of 0 reloads the list.
     */
    private void IniciarTarea(){
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                ll_processTareaHeader = getActivity().findViewById(R.id.ll_processTareaHeader);
                ll_processTareaHeader.setVisibility(View.VISIBLE);
                switchBotones(false);
            }

            @Override
            protected String doInBackground(String... params) {
                SoapObject request_it = new SoapObject(NAMESPACE, "initarea");
                PropertyInfo idv = new PropertyInfo();
                idv.setName("idtarea");
                idv.setValue(TaskId );
                idv.setType(String.class);
                request_it.addProperty(idv);
                PropertyInfo pwd = new PropertyInfo();
                pwd.setName("pwd");
                pwd.setValue("SERVICE_PWD_PLACEHOLDER");
                pwd.setType(String.class);
                request_it.addProperty(pwd);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request_it);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, timeOutws);
                try {
                    // The SOAP action is the namespace plus the method name, the same pattern as
                    // the list calls.
                    androidHttpTransport.call(NAMESPACE + "initarea", envelope);
                } catch( ConnectTimeoutException e){
                    // The toast has to be posted to the UI thread because this code runs in
                    // doInBackground.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getResources().getString(R.string.t_errorconexion), Toast.LENGTH_SHORT).show());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                SoapObject ds = null;
                try {
                    // A fault is only printed, leaving ds null, so the loop below does not run and
                    // no dialog is shown.
                    ds = (SoapObject)envelope.getResponse();
                } catch (SoapFault e) {
                    e.printStackTrace();
                }
                // The null check in the loop condition also guards against an empty response.
                // Several properties produce several dialogs in a row.
                for (int i=0; ds != null && i<ds.getPropertyCount(); i++) {
                    String valor=ds.getProperty(i).toString().split("\\;")[1].split("\\=")[1];
                    tareaIniciada=true;
                    showMessage(valor, MY_CUSTOM_DIALOG, false, getResources().getString(R.string.tareaIniciada));
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after the call, whatever its outcome.
                ll_processTareaHeader.setVisibility(View.GONE);
                switchBotones(true);
            }
        }.execute();
    }
//
    @Override
    public void onStart(){
        // Restores the stored selection and chooses what to load. With a full stored date it loads
        // that day. With 0/0/0 and the todas flag it loads all tasks. Otherwise it loads today.
        // For example, with 0/0/0 and no flag on the 15th of March it calls cargaDatos(15, 3,
        // year). When offline, the buttons stay disabled and only the dialog is shown.
        super.onStart();
        // c_general supplies the online check that guards the load.
        c_general gen=new c_general(getActivity());
        //CALENDAR
        data _data=new data(getActivity());
        // These are written by onDateSelected and the all-tasks button, and reset to 0 by
        // onDestroyView.
        v_anno=_data.getv_anno();
        v_mes=_data.getv_mes();
        v_dia=_data.getv_dia();
        //TODAY
        Calendar c = Calendar.getInstance();
        int t_year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding one gives the 1 to 12 value the service expects.
        int t_month= c.get(Calendar.MONTH)+1;
        int t_day= c.get(Calendar.DAY_OF_MONTH);

        // Buttons stay disabled until the load's onPostExecute enables them again.
        switchBotones(false);
        if (gen.isOnline()){
            if ((v_dia>0) && (v_mes>0) && (v_anno>0)) {
                cargaDatos(v_dia, v_mes, v_anno);
            } else {
                if (v_dia==0 && v_mes==0 && v_anno==0 && _data.get_todas()){
                    cargaDatos(v_dia, v_mes, v_anno);
                } else {
                    cargaDatos(t_day, t_month, t_year);
                }
            }
        } else {
            showMessage(getResources().getString(R.string.t_errorconexion), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
        }//(isonline)
    }
/**************/
/**************/
private void cargaDatos(int dia, int mes,int anno){
    // Stores the activity and the requested date before the network check. onActivityResult reuses
    // these fields to refresh, and Task4Calendar sends them, even when this load stops early.
    act=getActivity();
    v_dia=dia;
    v_mes=mes;
    v_anno=anno;
    c_general gen=new c_general(act);
    // When offline it shows a toast and leaves the current list as it is.
    if (!gen.isOnline()){

        Toast.makeText(getActivity(), getResources().getString(R.string.t_errorconexion), Toast.LENGTH_SHORT).show();
        return;
    }
        // call() does the network work off the UI thread; any exception it throws becomes a null
        // result.
        new AsyncTask<Integer, Void, SparseArray>() {
            SparseArray<grupo_tarea> res;
            @Override
            protected void onPreExecute() {
                ll_processTareaHeader = getActivity().findViewById(R.id.ll_processTareaHeader);
                ll_processTareaHeader.setVisibility(View.VISIBLE);
                switchBotones(false);
            }
            @Override
            protected void onPostExecute(SparseArray result) {
                ll_processTareaHeader.setVisibility(View.GONE);
                switchBotones(true);
                // Null means validation failed, the call failed, or a parse Error occurred; only
                // the non-null case rebuilds the list.
                if (result != null) {
                    // Resetting the counter lets onDateSelected accept the next calendar tap.
                    diasSeleccionados=0;
                    calendario.setEnabled(true);
                    mnu_item.setEnabled(true);
                    // The adapter wraps the shared grupos, which call() has just refilled, and
                    // every group is expanded so all details show.
                    adapter = new adaptador(act, grupos);
                    listView.setAdapter(adapter);
                    for (int i = 0; i < grupos.size(); i++) {
                        listView.expandGroup(i);
                    }
                    // Only a real date updates the menu label, as month/day, so 15 March shows
                    // 3/15. In all-tasks mode the label stays as the button set it.
                    if (dia>0){
                        listView.setEnabled(true);
                        try {
                            TextView mnu_item=getActivity().findViewById(R.id.mnu_tarea);
                            mnu_item.setText(mes + "/" + dia);
                        } catch (Exception ex) {
                            _data.escribeLog("c_mistareaspull:CargarDatos "+ ex.getMessage());
                        }
                    }//dia >0
                } else {
                    // Shows the retry dialog only when esValido is still set from call(); the
                    // validation paths have already shown their own message.
                    if (esValido) {
                        showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
                    }
                    esValido = false;
                }
            }//onPostExecute
            @Override
            protected SparseArray doInBackground(Integer... params) {
                try {
                    res = call(dia,mes,anno);
                } catch (Exception ex) {
                    res=null;
                }
                return res;
            }//doInBackground
        }.execute();
}
    /**
     * Builds the request in a fixed order: email, id_corp, clave, the fixed pwd, then, for a given
     * day, today=0 with dia, mes and anno. A positive day selects listatareascalendar; 0 selects
     * listatareas. The email must be non-null, non-empty and pass EmailValidator. The company must
     * be non-null, non-empty and not the demo id, compared case-insensitively. The password must
     * be non-null, non-empty and pass PasswordValidator. Any failure shows a configuration dialog
     * and returns null without touching grupos or esValido.
     */
    public SparseArray<grupo_tarea>  call(int dia,int mes,int anno){
            SoapObject request;
            try {
                if (dia>0){
                    request = new SoapObject(NAMESPACE, METHOD_NAME_c);
                } else {
                    request = new SoapObject(NAMESPACE, METHOD_NAME);
                }
                //CALENDAR
                data _data = new data(getActivity());
                EmailValidator ev = new EmailValidator();
                if (_data.getUserEmail() != null) {
                    if ((_data.getUserEmail().length() != 0) && ev.validate(_data.getUserEmail())) {
                        PropertyInfo selemail = new PropertyInfo();
                        selemail.setName("email");
                        selemail.setValue(_data.getUserEmail());
                        selemail.setType(String.class);
                        request.addProperty(selemail);
                        //CORPORATION
                        if (_data.getUserCompany() == null) {
                            showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                            return null;
                        }
                        if (_data.getUserCompany().length()== 0) {
                            showMessage(getResources().getString(R.string.iraconfiguracionserie), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                            return null;
                        } else {
                            // The demo company is refused here with its own dialog, before any
                            // request is sent.
                            if (_data.getUserCompany().toLowerCase().equals("reportese_demo")) {
                                showMessage(getResources().getString(R.string.versiondemo), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.versiondemotitulo));
                                return null;
                            }
                        }
                        PropertyInfo companyname = new PropertyInfo();
                        companyname.setName("id_corp");
                        companyname.setValue(_data.getUserCompany());
                        companyname.setType(String.class);
                        request.addProperty(companyname);
                        //PASSWORD
                        PasswordValidator pv = new PasswordValidator();
                        if (_data.getUserPwd() != null) {
                            if ((_data.getUserPwd().length() != 0) && pv.validate(_data.getUserPwd())) {
                                PropertyInfo selepwd = new PropertyInfo();
                                selepwd.setName("clave");
                                selepwd.setValue(_data.getUserPwd());
                                selepwd.setType(String.class);
                                request.addProperty(selepwd);
                            } else {
                                showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));

                                return null;
                            }
                        } else {
                            showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                            return null;
                        }
                    } else {
                        showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                        return null;
                    }
                } else {
                    showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return null;
                }
                PropertyInfo pwd = new PropertyInfo();
                pwd.setName("pwd");
                pwd.setValue("SERVICE_PWD_PLACEHOLDER");
                pwd.setType(String.class);
                request.addProperty(pwd);

                // today=0 tells the service to use the date sent in the three properties that
                // follow.
                if (dia>0){
                    //TODAY = 0 -> Fecha Seleccionada
                    PropertyInfo s_today = new PropertyInfo();
                    s_today.setName("today");
                    s_today.setValue("0");
                    s_today.setType(Integer.class);
                    request.addProperty(s_today);
                    PropertyInfo pdia = new PropertyInfo();
                    pdia.setName("dia");
                    pdia.setValue(dia);
                    pdia.setType(Integer.class);
                    request.addProperty(pdia);
                    PropertyInfo pmes = new PropertyInfo();
                    pmes.setName("mes");
                    pmes.setValue(mes);
                    pmes.setType(Integer.class);
                    request.addProperty(pmes);
                    PropertyInfo panno = new PropertyInfo();
                    panno.setName("anno");
                    panno.setValue(anno);
                    panno.setType(Integer.class);
                    request.addProperty(panno);
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, timeOutws);

                // Clearing happens only after validation passes, so a refused request keeps the
                // previous groups; the adapter on screen shares this same SparseArray.
                grupos.clear();
                try {
                    if (dia>0) {
                        androidHttpTransport.call(SOAP_ACTION_c, envelope);
                    } else {
                        androidHttpTransport.call(SOAP_ACTION, envelope);
                    }
                    // The response holds a table as its first property, and each child of that
                    // table is a row.
                    SoapObject ds_g = (SoapObject)envelope.getResponse();
                    SoapObject ds =(SoapObject) ds_g.getProperty(0);
                    int j=0;
                    int cuentaGrupos=0;
                    String datos="";
                    for (int i = 0; i < ds.getPropertyCount(); i++) {
                        grupo_tarea gt;
                        SoapObject ds_gt =(SoapObject) ds.getProperty(i);
                        // A row with one property is a marker. "nodata" opens the no-tasks dialog,
                        // and any single-property row is skipped.
                        if (ds_gt.getPropertyCount()==1){
                            String _no= ds_gt.getProperty(0).toString();
                            if (_no.equals("nodata")){
                                String msg=getResources().getString(R.string.sintareas);
                                //Alerta no hay tareas asociadas
                                showMessage(msg, MY_CUSTOM_DIALOG, false,getResources().getString(R.string.sintareastitulo));
                            }
                            continue;
                        }//no data
                        // A row with two properties is a group header. Its second property builds
                        // the grupo_tarea whose _fecha_g gathers the detail rows.
                        if (ds_gt.getPropertyCount()==2){
                                gt=new grupo_tarea(ds_gt.getProperty(1).toString());
                                datos="";
                                j=0;
                                SoapObject ds_row;
                                // Scans every row of the table again, not only those after the
                                // header, so a detail row joins each group whose _fecha_g matches
                                // its fourth property. The cost is headers times rows.
                                for (j = 0;j < ds.getPropertyCount();j++) {
                                    try{
                                        // A java.lang.Error while reading any row abandons the
                                        // whole result by returning null.
                                        ds_row = (SoapObject) ds.getProperty(j);
                                    } catch (Error err){
                                        return null;
                                    }

                                    try {
                                        int part=ds_row.getPropertyCount();
                                        // Only rows with more than two properties count as
                                        // details, which excludes markers and headers.
                                        if (part>2) {
                                            try {
                                                //BLOQUE 1
                                                if (ds_row.getProperty(3).toString().equals(gt._fecha_g)) {
                                                    // Joins every property with a trailing '|', writing
                                                    // empty text or anyType{} as an empty field. For
                                                    // example, properties 7, Visit, anyType{}, X become
                                                    // "7|Visit||X|".
                                                    for (int k = 0;k < ds_row.getPropertyCount();k++) {
                                                        if (ds_row.getProperty(k).toString().isEmpty()){
                                                            datos = datos + "|";
                                                        } else if (!ds_row.getProperty(k).toString().equals("anyType{}")){
                                                            datos = datos + ds_row.getProperty(k).toString() + "|";
                                                        } else {
                                                            datos=datos+"|";
                                                        }//if empty
                                                    }//for k
                                                    // Each detail string goes into the group, and the
                                                    // buffer is reset for the next matching row.
                                                    gt._detalle_tarea.add(datos);
                                                    datos = "";
                                                }//if equal
                                            }catch(Error err2){
                                                return null;
                                            }
                                        }//if part>2
                                    }catch(Error err3){
                                        return null;
                                    }//try part=
                                }//j for
                            // Consecutive keys from 0 keep the adapter's index-based access and
                            // the expandGroup loop aligned.
                            grupos.append(cuentaGrupos,gt);
                            cuentaGrupos++;
                        }//ds_gt=2
                    }//ds for i
                } catch (Error err){
                    return null;
                } catch( ConnectTimeoutException e){
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getResources().getString(R.string.t_errorconexion), Toast.LENGTH_SHORT).show());
                    return null;
                }
            }catch (Exception ex){
                // Other exceptions, such as IOException, XmlPullParserException or a failed cast,
                // arrive here and set esValido, so cargaDatos then shows the retry dialog.
                esValido=true;
                return null;
            }
            // Reached only after the response has been parsed; the returned object is the shared
            // grupos.
            esValido=true;
        return grupos;
    }//call
///**************/
///**************/

    @Override
    public void onTabReselected(android.app.ActionBar.Tab tab,
                                android.app.FragmentTransaction ft) {
    }
/**************/
/**************/

    @Override
    public void onDestroyView(){
        // Resets the stored date to 0/0/0 through the saved application context. The next onStart
        // then loads all tasks if the todas flag is set, and today otherwise.
        data _data=new data(thisContext);
        _data.setv_dia(0);
        _data.setv_mes(0);
        _data.setv_anno(0);
        super.onDestroyView();
    }
/**************/
/**************/
    @Override
    public void onTabSelected(android.app.ActionBar.Tab arg0,
                              android.app.FragmentTransaction ft) {
        // Adds a new instance to the activity's content root on each selection; onTabUnselected
        // removes that same instance.
        mFragment = new c_mistareaspull();
        ft.add(android.R.id.content, mFragment);
        ft.attach(mFragment);
    }
/**************/
/**************/
    @Override
    public void onTabUnselected(android.app.ActionBar.Tab arg0,
                                android.app.FragmentTransaction ft) {
        // Clears the highlight set in onCreate and the stored all-tasks flag. Any exception from
        // the data store is logged before the fragment is removed.
        arg0.getCustomView().findViewById(R.id.imgtask).setBackground(null);
        try{
            data dta = new data(mFragment.getActivity());
            dta.set_todas(false);
        } catch (Exception ex){
            _data.escribeLog("onTabUnselect:  " + ex.getMessage());
        }
        if (mFragment != null)
            // Remove the fragment, because another one is being added
            ft.remove(mFragment);
    }
    /**************/
    /**************/
    public void showMessage(String mensaje,int tipo, boolean yesno, String titulo){
        // Opens alertdialog for a result under the given request code, passing the message, type,
        // yes/no flag and title. Every caller uses MY_CUSTOM_DIALOG, so each answer arrives in
        // onActivityResult.
        Intent i= new Intent(getActivity(), alertdialog.class);
        i.putExtra("mensaje", mensaje);
        i.putExtra("tipo", tipo);
        i.putExtra("yesno", yesno);
        i.putExtra("titulo", titulo);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getActivity().getWindow().getAttributes());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Multiplying before dividing keeps integer precision, giving 92 percent of the screen
        // width; for 1080 px this is 1080*8/100 = 86, and 1080 - 86 = 994.
        width=(width*8/100);
        width=size.x-width;
        i.putExtra("width",width);
        startActivityForResult(i,MY_CUSTOM_DIALOG);
    }
/**************/
/**************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads resultado, or -1 if the dialog returned no data. Only RESULT_OK with request code
        // 0 is handled: 1 starts the task for TaskId, and 0 reloads the current date once if a
        // task has just started. -1 matches no case.
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog may close without returning any data
        int res = data != null ? data.getIntExtra("resultado", -1) : -1;
        switch(requestCode) {
            case MY_CUSTOM_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    respuesta=res;
                    switch (respuesta) {
                        case 0: //CANCELA SALIDA
                            // Plain information dialogs also return here with 0, which is how the
                            // dialog after initarea triggers the refresh.
                            if (tareaIniciada){
                                //REFRESCAR TAREAS
                                cargaDatos(v_dia,v_mes, v_anno);
                                tareaIniciada=false;
                            }
                            break;
                        case 1: //ACEPTA SALIDA
                            IniciarTarea();
                            break;
                    }//switch
                }//if Activity ReturnOk
                break;
        }//switch req
    }//onActivityResult
    /**************/
    /**************/
    ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {
        @Override
        public void FullSwipeListView(
                int position, String strId) {
            // A full swipe opens the location screen for that task, and a failure to start it is
            // only logged.
            TaskId = strId;
            Intent miUbicacion = new Intent(getActivity(), c_miubicacionTask.class);
            miUbicacion.putExtra("taskId", TaskId);
            try {
                getActivity().startActivity(miUbicacion);
            } catch (Exception ex){
                _data.escribeLog("FullSwipeListView: "+ex.getMessage());
            }
        }
        @Override
        public void HalfSwipeListView(
                int position,
                String strId,String status) {
            // A half swipe stores the task and its position. Status "0" first asks for
            // confirmation with a yes/no dialog, whose answer 1 calls IniciarTarea; any other
            // status starts the task immediately.
            TaskId=strId;
            pos=position;
            if (status.equals("0")){
                showMessage(getResources().getString(R.string.IniciarDetalle), MY_CUSTOM_DIALOG, true, getResources().getString(R.string.IniciarTitulo));
            } else {
                IniciarTarea();
            }
        }
        @Override
        public void OnClickListView(
                int position) {
            // A plain tap only shows the row position.
            Toast.makeText(getActivity(), "OnClick [" + position  + "]", Toast.LENGTH_LONG).show();

        }
        // Dismiss, child-click and scroll-loading callbacks perform no action.
        @Override
        public void onDismiss(ExpandableListView listView, int[] reverseSortedPositions) {
        }
        @Override
        public void onChildClickListener() {
        }
        @Override
        public void LoadDataForScroll(int count) {
        }
    };
    /*****************************/
    /*****************************/
    @Override
    public void onDateSelected(Date date) {
        // Only the first tap after each completed load is acted on; cargaDatos' onPostExecute sets
        // the counter back to 0. The tap hides the calendar, marks the day, and stores and loads
        // the date with a one-based month, so 15 March becomes dia 15, mes 3, from MONTH 2 plus
        // one.
        if (diasSeleccionados==0) {
            if (calendario.getVisibility() != LinearLayout.GONE) {
                calendario.setVisibility(View.GONE);
                calendario.setEnabled(false);
            }
            diasSeleccionados++;
            robotoCalendarView.markDayAsSelectedDay(date);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int anno = c.get(Calendar.YEAR);
            int mes = c.get(Calendar.MONTH);
            mes = mes + 1;
            int dia = c.get(Calendar.DAY_OF_MONTH);
            //CARGA FECHA
            data _data = new data(getActivity());
            _data.setv_dia(dia);
            _data.setv_mes(mes);
            _data.setv_anno(anno);
            cargaDatos(dia, mes, anno);
        }
    }
    @Override
    public void onRightButtonClick() {
        // Moves one month forward: the calendar is redrawn with the cached marks, then fetched
        // again. Away from the current month, updateCalendar starts a fetch as well, so two
        // fetches run.
        currentMonthIndex++;
        updateCalendar();
        markTaskDaysInCalendar();
    }
    @Override
    public void onLeftButtonClick() {
        // Moves one month back, with the same redraw and fetch sequence as the right arrow.
        currentMonthIndex--;
        updateCalendar();
        markTaskDaysInCalendar();
    }
    /**
     * Rebuilds the calendar from today plus currentMonthIndex, so an offset of -1 in March shows
     * February. Only the current month highlights today; other months trigger a fetch of task
     * days. The cached tc marks are then reapplied, and any exception is logged.
     */
    private void updateCalendar() {
        try{
            currentCalendar = Calendar.getInstance(Locale.getDefault());
            currentCalendar.add(Calendar.MONTH, currentMonthIndex);
            robotoCalendarView.initializeCalendar(currentCalendar);
            if (currentMonthIndex == 0) {
                robotoCalendarView.markDayAsCurrentDay(currentCalendar.getTime(), currentMonthIndex);
            } else {
                markTaskDaysInCalendar();
            }
            setTaskByDate();
        } catch (Exception ex){
            _data.escribeLog("updateCalendar:  " + ex.getMessage());
        }

    }
    /**
     * Marks every cached row whose month field equals the shown month; the year field is not
     * compared. For example, a row "A|yyyy|3|15|" splits to A, yyyy, 3, 15 and is marked when
     * March is shown. Rows with a non-numeric month throw, and the exception is caught and logged.
     */
    private void setTaskByDate(){
        try {
            if (tc != null) {
                int mes;
                String s_fecha = "";
                for (int i = 0; i < tc.size(); i++) {
                    String[] dato = tc.get(i).split("\\|");
                    mes = Integer.parseInt(dato[2]);
                    if (mes == (currentCalendar.get(Calendar.MONTH) + 1)) {
                        Date fecha = null;
                        s_fecha = dato[1] + "/" + dato[2] + "/" + dato[3];
                        // The date string is built as year/month/day to match this pattern. A
                        // parse failure is only printed, and the null date is still passed on.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        try {
                            fecha = sdf.parse(s_fecha);
                        } catch (java.lang.Error e) {
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        robotoCalendarView.markDayWithStyle(dato[0], fecha);
                    }
                }
            }
        }  catch (Exception ex) {
            _data.escribeLog("setTaskByDate:  " + ex.getMessage());
        }
    }//setTasksByDate
    /**************/
    private taskCalendar Task4Calendar() throws IOException, XmlPullParserException {
        SoapObject request;
        request = new SoapObject(NAMESPACE, METHOD_NAME_c);
        //CALENDAR
        data _data = new data(getActivity());
        EmailValidator ev = new EmailValidator();
        if (_data.getUserEmail() != null) {
            if ((_data.getUserEmail().length() != 0) && ev.validate(_data.getUserEmail())) {
                PropertyInfo selemail = new PropertyInfo();
                selemail.setName("email");
                selemail.setValue(_data.getUserEmail());
                selemail.setType(String.class);
                request.addProperty(selemail);
                //CORPORATION
                if (_data.getUserCompany() == null) {
                    showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return null;
                }
                if (_data.getUserCompany().length() == 0) {
                    showMessage(getResources().getString(R.string.iraconfiguracionserie), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return null;
                } else {
                    if (_data.getUserCompany().toLowerCase().equals("reportese_demo")) {
                        showMessage(getResources().getString(R.string.versiondemo), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.versiondemotitulo));
                        return null;
                    }
                }
                PropertyInfo companyname = new PropertyInfo();
                companyname.setName("id_corp");
                companyname.setValue(_data.getUserCompany());
                companyname.setType(String.class);
                request.addProperty(companyname);
                //PASSWORD
                PasswordValidator pv = new PasswordValidator();
                if (_data.getUserPwd() != null) {
                    if ((_data.getUserPwd().length() != 0) && pv.validate(_data.getUserPwd())) {
                        PropertyInfo selepwd = new PropertyInfo();
                        selepwd.setName("clave");
                        selepwd.setValue(_data.getUserPwd());
                        selepwd.setType(String.class);
                        request.addProperty(selepwd);
                    } else {
                        showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                        return null;
                    }
                } else {
                    showMessage(getResources().getString(R.string.iraconfiguracionclave), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return null;
                }
            } else {
                    showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
                    return null;
            }
        } else {
            showMessage(getResources().getString(R.string.iraconfiguracionemail), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vayaaconfiguracion));
            return null;
        }


        PropertyInfo pwd = new PropertyInfo();
        pwd.setName("pwd");
        pwd.setValue("SERVICE_PWD_PLACEHOLDER");
        pwd.setType(String.class);
        request.addProperty(pwd);
        //TODAY = 2 -> Fecha Corrida
        PropertyInfo s_today = new PropertyInfo();
        s_today.setName("today");
        // today=2 is the mode this code uses to request calendar marks rather than a day's list.
        s_today.setValue("2");
        s_today.setType(Integer.class);
        request.addProperty(s_today);
        PropertyInfo pdia = new PropertyInfo();
        pdia.setName("dia");
        pdia.setValue(v_dia);
        pdia.setType(Integer.class);
        request.addProperty(pdia);
        PropertyInfo pmes = new PropertyInfo();
        pmes.setName("mes");
        pmes.setValue(v_mes);
        pmes.setType(Integer.class);
        request.addProperty(pmes);
        PropertyInfo panno = new PropertyInfo();
        panno.setName("anno");
        panno.setValue(v_anno);
        panno.setType(Integer.class);
        request.addProperty(panno);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, timeOutws);

        try {
            androidHttpTransport.call(SOAP_ACTION_c, envelope);
        } catch( ConnectTimeoutException e){
            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getResources().getString(R.string.t_errorconexion), Toast.LENGTH_SHORT).show());
            return null;
        }

        SoapObject response = (SoapObject)envelope.getResponse();
        SoapObject ds =(SoapObject) response.getProperty(0);
        //RETORNO datos de tarea por día
        taskCalendar ds_item = new taskCalendar();
        for (int i = 0; i < ds.getPropertyCount(); i++) {
            try {
                // The first property alone, with its separator, is compared with "nodata|", so
                // marker rows are skipped before the other three fields are read.
                String datos = ((SoapObject) ds.getProperty(i)).getProperty(0).toString() + "|";
                if (!datos.equals("nodata|")) {
                    datos = datos + ((SoapObject) ds.getProperty(i)).getProperty(1).toString() + "|";
                    datos = datos + ((SoapObject) ds.getProperty(i)).getProperty(2).toString() + "|";
                    datos = datos + ((SoapObject) ds.getProperty(i)).getProperty(3).toString() + "|";
                    ds_item.datos.add(datos);
                }
            } catch (Exception ex) {
                // An exception on a row logs it and returns the rows collected so far instead of
                // failing the whole result.
                _data.escribeLog("c_mistareaspull:Task4Calendar: "+ex.getMessage());
                return ds_item;
            }
        }
        return ds_item;

    }
    /**************/
    /**************/
    /**************/
    private void markTaskDaysInCalendar() {
        // Fetches task days in the background and marks those in the shown month. It caches the
        // rows in tc for setTaskByDate. The calendar is made visible only when at least one row
        // falls in the shown month. A null result leaves the calendar and tc as they were, apart
        // from re-enabling the buttons.
        try {
            new AsyncTask<Void, Void, taskCalendar>() {
                @Override
                protected void onPreExecute() {
                    ll_processTareaHeader = getActivity().findViewById(R.id.ll_processTareaHeader);
                    ll_processTareaHeader.setVisibility(View.VISIBLE);
                    switchBotones(false);
                }

            /**
             * After completing background task Dismiss the progress dialog
             **/
                @Override
                protected void onPostExecute(taskCalendar res) {
                    try {
                        // Buttons and the progress header are restored first, so they recover even
                        // when the result is null.
                        switchBotones(true);
                        ll_processTareaHeader.setVisibility(View.GONE);
                        if (res != null) {
                            try {
                                tc = res.datos;
                                for (int i = 0; i < res.datos.size(); i++) {
                                    dato = res.datos.get(i).split("\\|");
                                    int mes = Integer.parseInt(dato[2]);
                                    // Uses the same month-only comparison and yyyy/MM/dd parsing
                                    // as setTaskByDate.
                                    if (mes == (currentCalendar.get(Calendar.MONTH) + 1)) {
                                        Date fecha = null;
                                        String s_fecha = dato[1] + "/" + dato[2] + "/" + dato[3];
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                        try {
                                            fecha = sdf.parse(s_fecha);
                                        } catch (java.lang.Error e) {
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        robotoCalendarView.markDayWithStyle(dato[0], fecha);
                                        // Showing the calendar and enabling the controls inside
                                        // the loop makes this happen only when some row matches.
                                        calendario.setVisibility(LinearLayout.VISIBLE);
                                        calendario.setPadding(6, 2, 6, 2);
                                        calendario.setEnabled(true);
                                        mnu_item.setEnabled(true);
                                    }
                                }//FOR I
                                // Looks up and hides the header again after marking, and leaves
                                // the controls enabled.
                                ll_processTareaHeader = getActivity().findViewById(R.id.ll_processTareaHeader);
                                ll_processTareaHeader.setVisibility(View.GONE);
                                calendario.setEnabled(true);
                                mnu_item.setEnabled(true);
                            } catch (Exception ex) {
                                _data.escribeLog("c_mistareaspull.taskCalendar:postExecute1: " + ex.getMessage());
                            }//catch
                        }
                    } catch (Error err) {
                        _data.escribeLog("c_mistareaspull.taskCalendar:postExecute: "+err.getMessage());
                    }//catch Error
                }//onPostExecute


                @Override
                protected taskCalendar doInBackground(Void... arg0) {
                    try {
                        // IOException and XmlPullParserException leave res null. An Error also
                        // yields null, so onPostExecute skips the marking.
                        taskCalendar res = null;
                        try {
                            res = Task4Calendar();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            _data.escribeLog("taskCalendar:doInBackground: " + e.getMessage());
                            e.printStackTrace();
                        }
                        return res;
                    } catch (Error err) {
                        return null;
                    }
                }


            }.execute();
        }catch (Exception ex) {
            _data.escribeLog("c_mistareaspull.markTaskDaysInCalendar: "+ex.getMessage());
        }//catch Exception
    }
    /**
     * Enables or disables the calendar container and the menu button together. It is called with
     * false in each background task's onPreExecute and with true once the task finishes.
     */
    private void switchBotones(boolean habilitados) {
        calendario.setEnabled(habilitados);
        mnu_item.setEnabled(habilitados);
    }
    /**
     * Leaves the calendar disabled in both cases and only hides or shows the menu button.
     */
    private void switchBotonesOff(boolean habilitados) {
        if (!habilitados) {
            calendario.setEnabled(false);
            mnu_item.setVisibility(View.GONE);
        } else {
            calendario.setEnabled(false);
            mnu_item.setVisibility(View.VISIBLE);
        }
    }
 }
