/*
 * Shows the app name and the version name read from the package manager, centred in a single
 * TextView built in code.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class about extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the package lookup fails, so the screen then shows "Versión" with no
        // number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new data(this).escribeLog("about.onCreate: " + e.getMessage());
        }
        TextView texto = new TextView(this);
        texto.setGravity(Gravity.CENTER);
        texto.setTextSize(20);
        texto.setText(getString(R.string.app_name) + "\nVersión " + version);
        setContentView(texto);
    }
}
