/*
 * The main screen has three action-bar tabs: location, tasks and configuration, each driven by its
 * own TabListener. The tasks tab is selected first when the starting Intent carries esTareas set
 * to true, and the location tab otherwise. onCreate then starts a one-time push registration in
 * the background.
 */
package com.zalvadex.reportese;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MainActivity extends Activity {
    private static final String SENDER_ID = "reportese";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers that want the task list open pass this extra; without it the location tab is
        // shown.
        boolean esTareas = getIntent().getBooleanExtra("esTareas", false);
        ActionBar actionbar = getActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionbar, R.layout.tab_ubicacion, new c_miubicacion(), !esTareas);
        addTab(actionbar, R.layout.tab_tareas, new c_mistareaspull(), esTareas);
        addTab(actionbar, R.layout.tab_configuracion, new c_miconfiguracion(), false);
        registraDispositivo();
    }

    private void addTab(ActionBar actionbar, int vista, ActionBar.TabListener fragmento, boolean seleccionada) {
        // The boolean decides whether the tab is selected as it is added.
        actionbar.addTab(actionbar.newTab().setCustomView(vista).setTabListener(fragmento), seleccionada);
    }

    // Registers the device for push notifications once; the check-ins and the registration send its id
    private void registraDispositivo() {
        final data _data = new data(this);
        // Any stored id, even an empty one, skips registration; only a null id starts it.
        if (_data.getgcmId() != null)
            return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // register works over the network, hence the background task. On failure no id
                    // is stored, so the next start tries again.
                    _data.setgcmId(GoogleCloudMessaging.getInstance(getApplicationContext()).register(SENDER_ID));
                } catch (IOException e) {
                    _data.escribeLog("MainActivity.registraDispositivo: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }
}
