// Stand-in for Google Play services (the Play services app and its map renderer cannot run
// here), written from this app's calls.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    /** Made by GoogleMap.addMarker at the options' position. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
