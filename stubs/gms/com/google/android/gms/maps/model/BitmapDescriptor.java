// Stand-in for Google Play services (the Play services app and its map renderer cannot run
// here), written from this app's calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
