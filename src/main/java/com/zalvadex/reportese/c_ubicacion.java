/*
 * Shows one map marker at the client's coordinates. onCreate reads clat, clon and cliente from the
 * Intent and asks the MapFragment for its map. onMapReady, called later, parses the coordinates,
 * places a marker titled with the client and centres the camera on it at zoom 15. Errors in either
 * step are written to the log rather than closing the screen.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

// The client's location: a marker on the task's client
public class c_ubicacion extends Activity implements OnMapReadyCallback {
    public String clat;
    public String clon;
    public String cliente;
    private GoogleMap mMap;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When a configuration change is delivered here, portrait is requested again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.l_ubicacion);
            getActionBar().hide();
            clat = getIntent().getStringExtra("clat");
            clon = getIntent().getStringExtra("clon");
            cliente = getIntent().getStringExtra("cliente");
            ImageView imgAtras = findViewById(R.id.imgAtras);
            imgAtras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow starts detalle_tarea anew with the task string kept in
                    // Globals rather than finishing this screen.
                    Intent idetalle = new Intent(getApplicationContext(), detalle_tarea.class);
                    idetalle.putExtra("data", Globals.getInstance().getChildren());
                    startActivity(idetalle);
                }
            });
            // getMapAsync calls onMapReady once the map is ready, so the coordinates must already
            // be read from the Intent by this point.
            MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
            mMapFragment.getMapAsync(this);
        } catch (Exception ex) {
            data _data = new data(this);
            _data.escribeLog("c_ubicacion.onCreate: " + ex.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        try {
            // A missing or non-numeric coordinate throws here, and the catch logs it, leaving the
            // map without a marker.
            LatLng latLng = new LatLng(Double.parseDouble(clat), Double.parseDouble(clon));
            mMap.addMarker(new MarkerOptions().position(latLng).title(cliente));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } catch (Exception ex) {
            data _data = new data(this);
            _data.escribeLog("c_ubicacion.onMapReady: " + ex.getMessage());
        }
    }
}
