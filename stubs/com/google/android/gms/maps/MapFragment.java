// Plain stand-in for Google Maps' MapFragment (a renderer that needs Google Play services); not the real library.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

// Held by a layout's <fragment>; its view is the map's plain view.
public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        if (map == null) {
            map = new GoogleMap();
        }
        map.bind(view);
        for (OnMapReadyCallback callback : waiting) {
            callBack(callback);
        }
        waiting.clear();
        return view;
    }

    // Calls back on the main thread once the map exists, as the real one does.
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            callBack(callback);
        }
    }

    private void callBack(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
