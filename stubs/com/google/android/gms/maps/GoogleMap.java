// Plain stand-in for Google Maps' GoogleMap (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Drawn plainly into its fragment's view: a colour per map type, the camera's target,
// each marker's title and snippet as text and the info window the adapter gives.
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private ViewGroup view;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    void bind(ViewGroup view) {
        this.view = view;
        render();
    }

    public void setMapType(int type) {
        mapType = type;
        render();
    }

    // the plain map draws neither indoor maps nor the device's location
    public void setIndoorEnabled(boolean enabled) {
    }

    /**
     * Ignored here, so no location permission is checked, whereas Google Maps throws
     * SecurityException when the app lacks it.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        render();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        render();
    }

    /**
     * Moves at once, with no animation, where Google Maps animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    private void showInfoWindow(Marker marker) {
        // With no adapter, or both methods giving null, nothing is drawn here; Google Maps then
        // shows its default window with title and snippet.
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
        render();
    }

    private void render() {
        if (view == null) {
            return;
        }
        view.removeAllViews();
        view.setBackgroundColor(mapType == MAP_TYPE_SATELLITE ? 0xFF2E4A2E : mapType == MAP_TYPE_HYBRID ? 0xFF5A6E3C : 0xFFECE6D6);
        addText(String.format(Locale.US, "%.5f, %.5f", target.latitude, target.longitude));
        for (Marker marker : markers) {
            addText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
        }
        if (infoWindow != null) {
            if (infoWindow.getParent() != null) {
                ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
            }
            view.addView(infoWindow);
        }
    }

    private void addText(String text) {
        TextView textView = new TextView(view.getContext());
        textView.setText(text);
        textView.setTextColor(mapType == MAP_TYPE_NORMAL ? Color.BLACK : Color.WHITE);
        view.addView(textView);
    }
}
