/*
 * Holds the account settings screen, where the user enters an email, a password and a company
 * series, and shows the company logo cropped to a circle. onCreate fills the fields from values
 * stored through data and wires two buttons. Each button runs a SOAP call on a background task;
 * resultWS turns the reply into a dialog and a status, and on registration success asyncSetLogo
 * downloads the logo into the cache and redraws it. The fields email, pwd and serie are shared by
 * every step, and callws reads them directly, so they must be bound in onCreate before any button
 * is pressed.
 */
package com.zalvadex.reportese;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class c_miconfiguracion extends Fragment implements ActionBar.TabListener {

    //region ATRIBUTOS

    private Fragment mFragment;
    /**
     * Background view of the settings tab icon; onCreate gives it the rounded tab drawable to mark
     * this tab as current.
     */
    ImageView imgv;
    /**
     * Shows the circular logo; set both at startup and after each logo download.
     */
    ImageView imglogo;
    private ToggleButton btn;
    /**
     * Map type read from data; a stored -1 is replaced by 1.
     */
    private int tipoMapa;
    /**
     * Value of data.getgcmId() read once in onCreate; verifica(0) refuses to register while it is
     * null or empty.
     */
    private String id;
    /**
     * Input fields bound in onCreate and read by callws, resultWS, verifica and setData, so none
     * of these may run before onCreate.
     */
    private EditText email,pwd, serie;
    /**
     * Outcome of the last reply handled by resultWS: 1 for success, -1 for every error reply.
     */
    private int estadoUsuario=-1;
    private static final String SOAP_ACTION = "http://tempuri.example/empresaexistetoken";
    private static final String SOAP_ACTION1 = "http://tempuri.example/olvidoclave";
    private static final String METHOD_NAME = "empresaexistetoken";
    private static final String METHOD_NAME1 = "olvidoclave";
    /**
     * Used both as the dialog type extra and as the request code for startActivityForResult.
     */
    private static final int MY_CUSTOM_DIALOG = 0;
    private static final String NAMESPACE = "http://tempuri.example/";
    private static final String URL = "https://www.service-host.example/webservice/service.asmx?WSDL";

    //endregion

    //region OVERRIDES

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Requests portrait again on every configuration change, so rotation does not leave the
        // screen in landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment installs its layout on the host activity and then finds all its views
        // through getActivity(), not through a fragment view.
        getActivity().setContentView(R.layout.l_miconfiguracion);


        // Hides the action bar's home icon and title, leaving the tabs.
        ActionBar actionbar = getActivity().getActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);

        ImageView logo = getActivity().findViewById(R.id.imageView1);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity().getApplicationContext(),about.class);
                startActivity(intent);
            }
        });

        // The settings tab icon gets the rounded background here; onTabUnselected clears it again.
        imgv= getActivity().findViewById(R.id.imgconfiguracion);
        imgv.setBackground(getResources().getDrawable(R.drawable.roundedtab));
        serie = getActivity().findViewById(R.id.editserie);
        imglogo=getActivity().findViewById(R.id.imglogo);


        // The logo lives in the app cache as logo.png; asyncSetLogo writes that same file after a
        // download.
        File cacheDirload = getActivity().getCacheDir();
        String logoFilePath = "logo.png";
        File cacheFileload = new File(cacheDirload, logoFilePath);
        // Opening the file only tests that it exists; a missing file throws FileNotFoundException,
        // an IOException, so control goes to the placeholder branch below.
        try {
            // Only checks that the cached logo exists
            new FileInputStream(cacheFileload).close();
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = false;

            try {
                // DrawingView decodes the cached file and falls back to the placeholder when
                // decoding gives null; an Error thrown while decoding or clipping is caught and
                // leaves the logo view as the layout set it.
                DrawingView drwImg = new DrawingView(getActivity(),cacheDirload+"/"+logoFilePath);
                imglogo.setImageBitmap(drwImg.getclip());
            }
            catch (Error rex){
            }

        } catch (IOException e) {
            // An empty path makes DrawingView load the placeholder drawable, which is then clipped
            // like a real logo.
            DrawingView drwImg = new DrawingView(getActivity(),"");
            imglogo.setImageBitmap(drwImg.getclip());
            e.printStackTrace();
        }



        // A fresh data instance returns the values stored earlier by setData, so the fields show
        // the last settings entered.
        data _data = new data(getActivity());
        id = _data.getgcmId();
        // For example, a stored map type of -1 gives tipoMapa 1, while a stored 3 stays 3.
        if (_data.getTipoMapa()==-1)
            tipoMapa=1;
        else
            tipoMapa=_data.getTipoMapa();


        // A stored null company leaves the field as the layout set it; an empty stored value
        // clears it.
        if (_data.getUserCompany()!=null)
        {
            if (_data.getUserCompany().length()>0) {
                serie.setText(_data.getUserCompany());
            }
            else
                serie.setText("");
        }

        // Email and password are filled only when the stored value is neither null nor empty.
        email = getActivity().findViewById(R.id.editemail);
        if (_data.getUserEmail()!=null) {
            if (!_data.getUserEmail().equals(""))
                email.setText(_data.getUserEmail());
        }
        // The password is placed back into the field as stored, not masked by any code here.
        pwd = getActivity().findViewById(R.id.editpwd);
        if (_data.getUserPwd()!=null) {
            if (!_data.getUserPwd().equals(""))
                pwd.setText(_data.getUserPwd());
        }

        //El btnregistrar solo sirve para verificar empresa y mandar credenciales
        Button br = getActivity().findViewById(R.id.btnregistrar);
        br.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ProgressBar pbHeaderProgress = getActivity().findViewById(R.id.ctrlActivityIndicator);
                final Button br = getActivity().findViewById(R.id.btnregistrar);

                // setData stores the three fields before verifica checks them, so values are saved
                // even when validation then fails.
                if (setData())
                {
                    // Type 0 checks email, password, series and the id; if any check fails it
                    // shows a dialog and no request is sent.
                    if (verifica(0))
                    {

                        // The SOAP call must not run on the main thread, so callws and resultWS
                        // run in doInBackground, while the view changes stay in onPreExecute and
                        // onPostExecute.
                        new AsyncTask<Integer, Void, Integer>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                pbHeaderProgress.setVisibility(View.VISIBLE);
                                br.setVisibility(View.INVISIBLE);
                                email.setEnabled(false);
                                email.setInputType(InputType.TYPE_NULL);
                                email.setFocusable(false);
                                pwd.setEnabled(false);
                                // While the request runs, all three fields are disabled and
                                // unfocusable, so the values callws reads cannot change during the
                                // call.
                                pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                pwd.setFocusable(false);
                                serie.setEnabled(false);
                                serie.setInputType(InputType.TYPE_NULL);
                                serie.setFocusable(false);
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // Re-enables the fields and the button on every outcome, including
                                // failure, so the user can try again.
                                pbHeaderProgress.setVisibility(View.GONE);
                                br.setVisibility(View.VISIBLE);
                                email.setEnabled(true);
                                email.setInputType(InputType.TYPE_CLASS_TEXT);
                                email.setFocusable(true);
                                email.setFocusableInTouchMode(true);
                                email.setClickable(true);
                                pwd.setEnabled(true);
                                pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                pwd.setFocusable(true);
                                pwd.setFocusableInTouchMode(true);
                                pwd.setClickable(true);

                                serie.setEnabled(true);
                                serie.setInputType(InputType.TYPE_CLASS_TEXT);
                                serie.setFocusableInTouchMode(true);
                                serie.setFocusable(true);
                                serie.setClickable(true);

                                // Only a success status (1) from resultWS starts the logo
                                // download, keyed by the series currently in the field.
                                if (result==1)
                                {
                                    try
                                    {
                                        new asyncSetLogo().execute(serie.getText().toString());
                                    }
                                    catch (Error r)
                                    {

                                    }
                                }

                            }

                            @Override
                            protected Integer doInBackground(Integer... params) {

                                // callws(0) sends the registration request; resultWS maps the
                                // reply to 1 or -1 and shows the matching dialog.
                                String corp = callws(0);
                                return resultWS(corp);

                            }
                        }.execute();
                    }
                }
            }
        });

        Button boc = getActivity().findViewById(R.id.btnolvidoclave);
        boc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The forgot-password button is hidden while its request runs, so it cannot be
                // pressed twice at once.
                final ProgressBar pbHeaderProgress = getActivity().findViewById(R.id.ctrlActivityIndicator);
                final Button boc = getActivity().findViewById(R.id.btnolvidoclave);
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pbHeaderProgress.setVisibility(View.VISIBLE);
                        boc.setVisibility(View.INVISIBLE);
                        email.setEnabled(false);
                        email.setInputType(InputType.TYPE_NULL);
                        email.setFocusable(false);
                        pwd.setEnabled(false);
                        // Unlike the registration flow, the password field gets TYPE_NULL here,
                        // because this request does not send it.
                        pwd.setInputType(InputType.TYPE_NULL);
                        pwd.setFocusable(false);
                        serie.setEnabled(false);
                        serie.setInputType(InputType.TYPE_NULL);
                        serie.setFocusable(false);
                    }

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // Type 1 needs only a valid email and a non-empty series; on failure no
                        // request is sent and the task ends with null.
                        if (verifica(1)) // Envio de clave
                        {
                            String corp = callws(1);
                            resultWS(corp);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        // The status set by resultWS is not used in this flow; the dialog it
                        // showed is the only feedback.
                        pbHeaderProgress.setVisibility(View.GONE);
                        boc.setVisibility(View.VISIBLE);
                        email.setEnabled(true);
                        email.setInputType(InputType.TYPE_CLASS_TEXT);
                        email.setFocusableInTouchMode(true);
                        email.setFocusable(true);
                        email.setClickable(true);
                        pwd.setEnabled(true);
                        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        pwd.setFocusableInTouchMode(true);
                        pwd.setFocusable(true);
                        pwd.setClickable(true);
                        serie.setEnabled(true);
                        serie.setInputType(InputType.TYPE_CLASS_TEXT);
                        serie.setFocusableInTouchMode(true);
                        serie.setFocusable(true);
                        serie.setClickable(true);
                    }
                }.execute();
            }
        });

    }

    //endregion

    class asyncSetLogo extends AsyncTask<String, Void, String> {

        private String[] _idcompany;

        public asyncSetLogo ()
        {

        }
        @Override
        public void onPostExecute(String string) {

            // Runs on the main thread after doInBackground, whether it returned OK or error, so
            // after a failed download the earlier cached logo is shown again.
            File cacheDirload = getActivity().getCacheDir();
            String logoFilePath = "logo.png";
            File cacheFileload = new File(cacheDirload, logoFilePath);
            InputStream fileInputStreamload = null;
            try {
                fileInputStreamload = new FileInputStream(cacheFileload);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = false;
            BitmapFactory.decodeStream(fileInputStreamload,null,bitmapOptions);
            try { fileInputStreamload.close(); } catch (Exception e) { e.printStackTrace(); }

            // DrawingView reads the cached file itself, falling back to the placeholder when the
            // file is missing or cannot be decoded.
            DrawingView drwImg = new DrawingView(getActivity(),cacheDirload+"/"+logoFilePath);

            // An Error while clipping, for example running out of memory on a large image, shows
            // the unclipped placeholder drawable instead.
            try {
                imglogo.setImageBitmap(drwImg.getclip());
            }
            catch (Error rex){
                imglogo.setImageResource(R.drawable.logoplaceholderimage);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            _idcompany = params;
            URL logoURL = null;
            try {
                // The company id becomes a path segment of the logo URL, so each series maps to
                // its own logo file.
                logoURL = new URL("https://www.service-host.example/webservice/logos/" + params[0] + "/logo.png");
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            try {
                logoURL.openConnection();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            InputStream inputStream = null;
            try {
                // Opening the stream performs the download; a failure here returns error before
                // the cache file is touched, so the old logo survives.
                inputStream = new BufferedInputStream(logoURL.openStream(), 10240);
            } catch (IOException e) {
                e.printStackTrace();
                return "error"; // no logo to download: the cached one or the placeholder stays
            }

            // Overwrites the same cache file that onCreate and onPostExecute read, so the newest
            // downloaded logo replaces the old one.
            File cacheDir = getActivity().getCacheDir();
            File cacheFile = new File(cacheDir,"logo.png");

            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(cacheFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Copies in 1024-byte chunks until read returns -1 at end of stream; for example a
            // 2500-byte logo is written as 1024, 1024 and 452 bytes.
            byte data[] = new byte[1024];
            try {
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any write or close errors above are only printed, so OK is returned even when a copy
            // step threw.
            return "OK";
        }
    }

    /**
     * Maps a reply code from callws to a dialog and a status. yesmail and any non-empty text not
     * listed below count as success (1); no, nocorp, nopass, nomail, noactive2, noactive and the
     * empty string count as failure (-1). The status is stored in estadoUsuario and returned.
     */
    private int resultWS(String rcallws)
    {
        // Each code is compared with equals, so the match is exact and case-sensitive; for example
        // "NoCorp" falls through to the success branch.
        if (rcallws.equals("no"))
        {
            showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
            estadoUsuario=-1;
        }
        else if (rcallws.equals("nocorp"))
        {
            // Some messages append the series or the email from the fields, so the dialog names
            // the value the user entered.
            showMessage(getResources().getString(R.string.nohaygrupo) + serie.getText().toString(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.nohaygrupotitulo));
            estadoUsuario = -1;
        }
        else if (rcallws.equals("nopass"))
        {
            showMessage(getResources().getString(R.string.claveincorrecta), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.claveincorrectatitulo));
            estadoUsuario = -1;

        }
        else if (rcallws.equals("yesmail"))
        {
            showMessage(getResources().getString(R.string.envioclave) + email.getText().toString(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.envioclavetitulo));
            estadoUsuario = 1;

        }
        else if (rcallws.equals("nomail"))
        {
            showMessage(getResources().getString(R.string.usuarionoregistrado) + email.getText().toString(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.usuarionoregistradotitulo));
            estadoUsuario = -1;
        }
        else if (rcallws.equals("noactive2"))
        {
            showMessage(getResources().getString(R.string.activarusuario) + email.getText().toString(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.activarusuariotitulo));
            estadoUsuario = -1;

        }
        else if (rcallws.equals("noactive"))
        {
            showMessage(getResources().getString(R.string.verificacionactivar) + email.getText().toString(), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.verificacionactivartitulo));
            estadoUsuario = -1;
        }
        else if (rcallws.equals("")) {
            // An empty reply is what callws returns when the call or the parsing of its response
            // failed, so it gets the same try-later message as no.
            showMessage(getResources().getString(R.string.vuelvaaintentarlomastarde), MY_CUSTOM_DIALOG, false, getResources().getString(R.string.vuelvaaintentarlomastardetitulo));
            estadoUsuario = -1;
        }
        else {
            // Any other reply is treated as the active user's data and appended to the success
            // message; for example a reply Sales gives the usuarioactivo text followed by Sales,
            // and status 1.
            showMessage(getResources().getString(R.string.usuarioactivo) + rcallws, MY_CUSTOM_DIALOG, false, getResources().getString(R.string.usuarioactivotitulo));
            estadoUsuario = 1;
        }

        // The registration task uses this value to decide on the logo download; the
        // forgot-password task discards it.
        return estadoUsuario;
    }

    /**
     * Checks the fields before a request, showing a dialog for the first failing rule and
     * returning false at once. Type 0 (registration) checks email, password, series and the id in
     * that order; any other type checks only email and series.
     */
    private boolean verifica(int tipoverificacion)
    {
        boolean res = true;

        EmailValidator ev = new EmailValidator();

        // Empty strings are tested before the validators run, so an empty email always gets the
        // same message whatever the validator would do.
        if (tipoverificacion==0) {
            if (email.getText().toString().equals("") || !ev.validate(email.getText().toString())) {
                showMessage(getResources().getString(R.string.iraconfiguracionemail),MY_CUSTOM_DIALOG,false, getResources().getString(R.string.agregaremailtitulo));
                return false;
            }

            PasswordValidator pwdval=new PasswordValidator();
            if (pwd.getText().toString().equals("") || !pwdval.validate(pwd.getText().toString())){
                showMessage(getResources().getString(R.string.iraconfiguracionclave),MY_CUSTOM_DIALOG,false, getResources().getString(R.string.agregarclavetitulo));
                return false;
            }

            if (serie.getText().toString().equals("")) {
                showMessage(getResources().getString(R.string.iraconfiguracionserie),MY_CUSTOM_DIALOG,false, getResources().getString(R.string.agregarserietitulo));
                return false;
            }

            // The id comes from data.getgcmId() at creation; registration is refused while it is
            // null or empty and the user is told to enable notifications.
            if (id == null) {
                showMessage(getResources().getString(R.string.activarnotificaciones),MY_CUSTOM_DIALOG,false, getResources().getString(R.string.activarnotificacionestitulo));
                return false;
            }

            if (id.equals("")) {
                showMessage(getResources().getString(R.string.activarnotificaciones),MY_CUSTOM_DIALOG,false,getResources().getString(R.string.activarnotificacionestitulo));
                return false;
            }

        }
        else
        {
            // Both forgot-password messages share the verificacionenvioclave text and differ only
            // in their titles.
            if (email.getText().toString().equals("") || !ev.validate(email.getText().toString())) {
                showMessage(getResources().getString(R.string.verificacionenvioclave),MY_CUSTOM_DIALOG,false, getResources().getString(R.string.agregaremailtitulo));
                return false;
            }

            if (serie.getText().toString().equals("")) {
                showMessage(getResources().getString(R.string.verificacionenvioclave),MY_CUSTOM_DIALOG,false, getResources().getString(R.string.agregarserietitulo));
                return false;
            }
        }

        return res;
    }

    /**
     * Stores the current email, password and series through data and returns true; an Error thrown
     * while storing returns false, which stops the registration flow.
     */
    private boolean setData()
    {
        boolean res = false;
        try {
            data _datos = new data(getActivity());

            _datos.setUserEmail(email.getText().toString());
            _datos.setUserPwd(pwd.getText().toString());
            _datos.setUserCompany(serie.getText().toString());
            res = true;

        } catch (Error ex) {
            res = false;
        }

        return res;
    }

    /**
     * Builds and sends the SOAP request and returns the first field of the first row in the reply,
     * or an empty string when anything fails. Type 0 calls empresaexistetoken with the
     * registration fields; any other type calls olvidoclave with the email only.
     */
    private String callws(int tipo) {

        String res = "";

        try {
            SoapObject request ;

            // The method name picked here must pair with the SOAP action picked for the same type
            // below.
            if (tipo==0)
                request = new SoapObject(NAMESPACE, METHOD_NAME);
            else
                request = new SoapObject(NAMESPACE, METHOD_NAME1);

            // Parameters are added in a fixed order: pwd, id_corp, then the type-specific fields,
            // then device; the service receives them in that order.
            PropertyInfo pwdPI = new PropertyInfo();//Se crea objeto de Property
            pwdPI.setName("pwd");//Se define nombre
            pwdPI.setValue("WS_PASSWORD_PLACEHOLDER");//Se define el valor a enviar
            pwdPI.setType(String.class);//Se define el tipo
            request.addProperty(pwdPI);//Se agrega la propiedad al request

            PropertyInfo id_corp = new PropertyInfo();//Se crea objeto de Property
            id_corp.setName("id_corp");//Se define nombre
            id_corp.setValue(serie.getText().toString());//Se define el valor a enviar
            id_corp.setType(String.class);//Se define el tipo
            request.addProperty(id_corp);//Se agrega la propiedad al request

            // Registration sends the id read fresh from data, not the id field, plus the email as
            // myname and the password as clave.
            if (tipo==0) {
                PropertyInfo id = new PropertyInfo();//Se crea objeto de Property
                id.setName("id");//Se define nombre
                data _data = new data(getActivity());
                id.setValue(_data.getgcmId());//Se define el valor a enviar
                id.setType(String.class);//Se define el tipo
                request.addProperty(id);//Se agrega la propiedad al request

                PropertyInfo myname = new PropertyInfo();//Se crea objeto de Property
                myname.setName("myname");//Se define nombre
                myname.setValue(email.getText().toString());//Se define el valor a enviar
                myname.setType(String.class);//Se define el tipo
                request.addProperty(myname);//Se agrega la propiedad al request

                PropertyInfo clave = new PropertyInfo();//Se crea objeto de Property
                clave.setName("clave");//Se define nombre
                clave.setValue(pwd.getText().toString());//Se define el valor a enviar
                clave.setType(String.class);//Se define el tipo
                request.addProperty(clave);//Se agrega la propiedad al request
            }
            else {
                // The forgot-password call sends the email under the name email rather than
                // myname.
                PropertyInfo myname = new PropertyInfo();//Se crea objeto de Property
                myname.setName("email");//Se define nombre
                myname.setValue(email.getText().toString());//Se define el valor a enviar
                myname.setType(String.class);//Se define el tipo
                request.addProperty(myname);//Se agrega la propiedad al request
            }

            // device is always the integer 2 for both request types.
            PropertyInfo device = new PropertyInfo();//Se crea objeto de Property
            device.setName("device");//Se define nombre
            device.setValue(2);//Se define el valor a enviar
            device.setType(int.class);//Se define el tipo
            request.addProperty(device);//Se agrega la propiedad al request

            // SOAP 1.1 envelope with dotNet set to true, the encoding ksoap2 uses for ASP.NET web
            // services.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // The transport posts to the service URL; call blocks until a reply or an error, which
            // is why callws only runs on a background task.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            try {
                if (tipo==0)
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                else
                    androidHttpTransport.call(SOAP_ACTION1, envelope);

                // Any exception while calling or casting is caught, leaving res empty, which
                // resultWS treats as a try-later failure.
                SoapObject response = (SoapObject) envelope.getResponse();

                // The reply is walked as a nested table: property 1 of the response, then its
                // first child (the table), then its first row.
                SoapObject dt_empresa = (SoapObject) ((SoapObject) response.getProperty(1)).getProperty(0);

                SoapObject r_empresa = (SoapObject) dt_empresa.getProperty(0);

                // The first column of that row is the status text resultWS matches, such as nocorp
                // or yesmail.
                res = r_empresa.getProperty(0).toString();
            } catch (Exception e) { }
        } catch (Exception e) { res = "";}

        return res;
    }

    //region DIBUJO FIGURAS

    class DrawingView extends View {
        Bitmap bitmap;

        /**
         * Holds a decoded bitmap from a file path, or the placeholder drawable when the path is
         * empty or the file cannot be decoded, so bitmap is never left null by this constructor.
         */
        public DrawingView(Context context, String src) {
            super(context);
            // An empty path is the signal onCreate uses when the cached logo file is missing.
            if (src.isEmpty() || src=="")
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logoplaceholderimage);
            }
            else
            {
                bitmap = BitmapFactory.decodeFile(src);
                if (bitmap == null) // empty or broken file
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logoplaceholderimage);
            }
        }
        @Override
        public void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            canvas.drawBitmap(getclip(), 30, 20, paint);
        }

        /**
         * Returns a new ARGB_8888 bitmap of the same size in which only the disc centred in the
         * image, with radius half the width, shows the logo; everything outside stays transparent.
         */
        public Bitmap getclip()
        {
            // The output starts fully transparent, so pixels outside the circle end with zero
            // alpha.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // Integer division sets the circle; for example a 200x120 logo gives centre (100,60)
            // and radius 100, so the circle runs past the top and bottom and only the left and
            // right are rounded.
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
            // SRC_IN keeps the logo's pixels only where the circle was already drawn, which
            // produces the round crop.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            // Source and destination rectangles are the same, so the logo is copied pixel for
            // pixel with no scaling.
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }

    }

    //endregion

    //region OVERRIDES EVENTOS TAB

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        // Each selection creates a new fragment and adds it over the activity content; mFragment
        // keeps it so onTabUnselected can remove it.
        mFragment = new c_miconfiguracion();
        ft.add(android.R.id.content, mFragment);
        ft.attach(mFragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        // Clears the rounded background on the tab's icon to show it is no longer the current tab,
        // then removes the fragment added on selection, if any.
        ImageView imgf = tab.getCustomView().findViewById(R.id.imgconfiguracion);
        imgf.setBackground(null);
        if (mFragment != null)
            ft.remove(mFragment);
    }

    //endregion

    //region DIALOG

    public void showMessage(String mensaje, int tipo, boolean yesno, String titulo)
    {
        // Opens alertdialog as an activity, passing the message, type, yes/no flag and title as
        // extras.
        Intent i = new Intent(getActivity(), alertdialog.class);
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
        // The dialog width is the screen width minus 8% with integer maths; for example 1080 gives
        // 1080 - 86 = 994 pixels.
        width=width-((width*8)/100);
        i.putExtra("width", width);
        // Started for a result with request code MY_CUSTOM_DIALOG, but onActivityResult takes no
        // action for any code.
        startActivityForResult(i, MY_CUSTOM_DIALOG);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code reaches the default branch and returns, so the dialog result has no
        // effect.
        switch (requestCode) {
            default:
                return;
        }
    }

    //endregion

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The cerrar menu item finishes the host activity; every item is still passed on to the
        // superclass.
        if (itemId == R.id.cerrar) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
