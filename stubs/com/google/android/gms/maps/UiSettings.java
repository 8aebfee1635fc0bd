// Plain stand-in for Google Maps' UiSettings (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
