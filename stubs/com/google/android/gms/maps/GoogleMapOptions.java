// Plain stand-in for Google Maps' GoogleMapOptions (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

// The plain map has no compass or gestures: the options change nothing.
public final class GoogleMapOptions {

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
