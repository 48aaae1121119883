// Stand-in for the Play services SupportMapFragment: holds one stand-in GoogleMap; its view is a plain FrameLayout surface.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    /**
     * Never null here; Play services' getMap gives null until the map view is ready.
     */
    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap();
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        getMap().setSurface(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.setSurface(null);
        super.onDestroyView();
    }
}
