// Plain stand-in for Google Maps' GoogleMapOptions (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private boolean compass;
    private boolean rotateGestures;
    private boolean tiltGestures;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compass = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }
}
