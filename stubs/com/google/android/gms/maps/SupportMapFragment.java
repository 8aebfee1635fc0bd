// Plain stand-in for Google Maps' SupportMapFragment (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

// Only named as a field's type by the app.
public class SupportMapFragment {
}
