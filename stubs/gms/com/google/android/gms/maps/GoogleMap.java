// Stand-in for Google Play services (the Play services app and its map renderer cannot run
// here), written from this app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private CameraUpdate cameraPosition;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Records the update as the camera position; no animation runs, so the callback finishes at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = update;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraUpdate getCameraPosition() {
        return cameraPosition;
    }
}
