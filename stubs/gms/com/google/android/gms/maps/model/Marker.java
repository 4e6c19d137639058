// Stand-in for Google Play services (the Play services app and its map renderer cannot run
// here), written from this app's calls.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;
    private final LatLng position;

    /** Copies the options' values; made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        title = options.getTitle();
        snippet = options.getSnippet();
        position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }
}
