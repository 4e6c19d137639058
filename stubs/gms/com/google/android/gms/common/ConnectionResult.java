// Stand-in for Google Play services (the Play services app and its map renderer cannot run
// here), written from this app's calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int DEVELOPER_ERROR = 10;

    private ConnectionResult() {
    }
}
