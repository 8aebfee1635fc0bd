/*
 * Wraps one private SharedPreferences file with typed getters and setters for the user, device,
 * map and date settings. escribeLog writes to the Android error log and stores nothing. Setters
 * use apply, so the file is written in the background while reads in this process see the new
 * value at once.
 */
package com.zalvadex.reportese;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

// The app's stored settings. The context is only kept here: some screens build a data
// before they have one, so the settings are opened when a member is called.
public class data {
    private static final String PREFS = "reportese";
    private final Context context;

    public data(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // A key that was never stored comes back as null.
        return prefs().getString(key, null);
    }

    private void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getUserEmail() { return getString("userEmail"); }
    public void setUserEmail(String value) { putString("userEmail", value); }

    public String getUserPwd() { return getString("userPwd"); }
    public void setUserPwd(String value) { putString("userPwd", value); }

    public String getUserCompany() { return getString("userCompany"); }
    public void setUserCompany(String value) { putString("userCompany", value); }

    public String getgcmId() { return getString("gcmId"); }
    public void setgcmId(String value) { putString("gcmId", value); }

    /**
     * -1 means no map type was ever stored; the int is boxed, so the result is never null.
     */
    public Integer getTipoMapa() { return getInt("tipoMapa", -1); }
    public void setTipoMapa(int value) { putInt("tipoMapa", value); }

    /**
     * 0 means the date part was never stored.
     */
    public int getv_dia() { return getInt("v_dia", 0); }
    public void setv_dia(int value) { putInt("v_dia", value); }

    public int getv_mes() { return getInt("v_mes", 0); }
    public void setv_mes(int value) { putInt("v_mes", value); }

    public int getv_anno() { return getInt("v_anno", 0); }
    public void setv_anno(int value) { putInt("v_anno", value); }

    public boolean get_todas() { return prefs().getBoolean("todas", false); }
    public void set_todas(boolean value) { prefs().edit().putBoolean("todas", value).apply(); }

    public void escribeLog(String linea) {
        // valueOf turns a null line into "null" rather than failing.
        Log.e("reportese", String.valueOf(linea));
    }
}
