/*
 * Stand-in for Google Play services, which these machines lack: only the members that the app calls.
 * It draws no map and talks to no Google server. See README.md, "Stand-ins".
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
