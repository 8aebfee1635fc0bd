/*
 * Queries system services through the Activity passed to the constructor, not through this object.
 * isOnline reports whether an active network is connected or connecting, and GPSOnLine reports
 * whether the GPS location provider is enabled.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class c_general extends Activity{
    public Activity _act;

    public c_general(Activity act){
        this._act = act;
    }
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) _act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // When there is no active network the info is null, which returns false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    public boolean GPSOnLine() {
        LocationManager service = (LocationManager) _act.getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabledGPS) {
            return false;

        } else
            return true;
    }

}
