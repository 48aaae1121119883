// Stand-in for the Play services Marker: a marker of a stand-in GoogleMap; equality is identity.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String title;
    private final LatLng position;
    private final BitmapDescriptor icon;

    /** Stand-in plumbing: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, GoogleMap map) {
        this.map = map;
        this.title = options.title;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Shows the map adapter's window for this marker in the map surface (nothing without an adapter). */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
