// Stand-in for Google Play services (the Play services app and its map renderer cannot run
// here), written from this app's calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
