// Plain stand-in for Google Maps' Projection (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

// A plain linear projection around the camera's target (256 pixels for the world at zoom 0).
public final class Projection {
    private final LatLng center;
    private final double pixelsPerDegree;
    private final int centerX;
    private final int centerY;

    Projection(LatLng center, float zoom, int width, int height) {
        this.center = center;
        this.pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        this.centerX = width / 2;
        this.centerY = height / 2;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (location.longitude - center.longitude) * pixelsPerDegree),
                (int) Math.round(centerY - (location.latitude - center.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(center.latitude - (point.y - centerY) / pixelsPerDegree,
                center.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
