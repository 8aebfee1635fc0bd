// Plain stand-in for Google Maps' UiSettings (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

// The plain map has no zoom controls.
public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
