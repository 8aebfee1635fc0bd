// Plain stand-in for Google Maps' MarkerOptions (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    // the plain map shows markers as text, without their icon
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
