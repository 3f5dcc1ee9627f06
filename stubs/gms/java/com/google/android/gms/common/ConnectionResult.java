/*
 * Stand-in for Google Play services, which these machines lack: only the members that the app calls.
 * It draws no map and talks to no Google server. See README.md, "Stand-ins".
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
