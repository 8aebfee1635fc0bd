// Plain stand-in for Google Maps' Marker (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final String title;
    private final String snippet;
    private final Consumer<Marker> infoWindowShower;
    private LatLng position;

    // Made by GoogleMap.addMarker, which shows the info window for it.
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
