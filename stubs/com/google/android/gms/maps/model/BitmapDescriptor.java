// Plain stand-in for Google Maps' BitmapDescriptor (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
