/*
 * Stand-in for the Google Maps Android API (Google Play services), which needs the Play services
 * app on the device. It keeps the map state and does the projection math but draws nothing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    /**
     * @return the map, once the fragment's view exists; else null.
     */
    public GoogleMap getMap() {
        return map;
    }
}
