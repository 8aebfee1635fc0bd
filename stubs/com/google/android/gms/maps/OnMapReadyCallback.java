// Plain stand-in for Google Maps' OnMapReadyCallback (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
