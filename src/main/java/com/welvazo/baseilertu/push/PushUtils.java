/*
 * Obtains a GCM registration id for this install and reports it to the app's backend. register
 * either reuses the id cached in shared preferences, or, when no valid id is cached, checks for
 * Google Play services and requests a new id on a background thread. A cached id is valid only for
 * the versionCode it was saved under. A new id is cached with the current versionCode and then
 * posted. Posting goes through RequestTask with this object as listener, and its completion
 * callback only logs.
 */
package com.welvazo.baseilertu.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushUtils implements AsyncListener {
    private Context context;
    private final String TAG = "GCM";
    /**
     * Request code handed to the Play services error dialog.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created lazily, either in register or in the background task if it is still null there.
     */
    GoogleCloudMessaging gcm;
    SharedPreferences prefs;

    public PushUtils(Context context){
        this.context = context;

        prefs = context.getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
    }

    /**
     * A valid cached id is posted to the backend again on every call. An empty id leads to a fresh
     * registration, but only if Play services is usable.
     */
    public void register(){
        String regId = getRegistrationId();
        if (regId.isEmpty()){
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(context);
                registerInBackground();
            }else{
                Log.d(TAG, "No valid Google Play Services APK found.");
            }
        }else{
            sendRegistrationIdToBackend(regId);
        }
    }

    /**
     * The cast to Activity means context must be an Activity whenever the error is
     * user-recoverable. Otherwise showing the dialog throws ClassCastException.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean available = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            available = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(TAG, "This device is not supported.");
            }
        }
        return available;
    }

    private void registerInBackground() {
        // gcm.register blocks on the network, so it runs in doInBackground, and posting the result
        // happens back on the main thread in onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String regId = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regId = gcm.register("YOUR_GCM_SENDER_ID");
                    // Persist the regID - no need to register again.
                    storeRegistrationId(regId);

                } catch (IOException ex) {
                    // If there is an error, don't just keep trying to register.
                    ex.printStackTrace();
                }
                // After an IOException this is still "", and nothing has been stored, so a later
                // register call will try again.
                return regId;
            }

            @Override
            protected void onPostExecute(String regId) {
                // A failed registration has no id to send.
                if (!regId.isEmpty()) sendRegistrationIdToBackend(regId);
            }
        }.execute(null, null, null);
    }

    /**
     * Returns "" when no id is stored or when it was stored under another versionCode. For
     * example, an id saved under version 3 is discarded once the app reports version 4.
     */
    public String getRegistrationId() {
        String registrationId = prefs.getString("pref_registration_id", "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        }else {
            // Integer.MIN_VALUE as the default forces a mismatch when an id exists but no version
            // was saved with it.
            int registeredVersion = prefs.getInt("pref_app_version", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.d(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        final int appVersion = getAppVersion(context);
        Log.d(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_registration_id", regId);
        // Saving the versionCode alongside the id is what lets getRegistrationId discard the id
        // after an upgrade.
        editor.putInt("pref_app_version", appVersion);
        editor.apply();
    }

    /**
     * Sends the registration ID to the backend so it can send push messages to this app.
     */
    private void sendRegistrationIdToBackend(String regId) {
        // The id is inserted into the XML text by plain concatenation, without escaping.
        String filter = "<registrationId>" + regId + "</registrationId>";
        String xml = Utils.generateRequest("shoplomo.push-regid", context, prefs, "", filter);
        // This object is the listener, so the server reply arrives in onRequestCompleted.
        RequestTask rt = new RequestTask(context, this);
        rt.setShowProgressDialog(false);
        rt.execute("https://push.example/v3_shoplomo/pushregid/add", xml);
    }

    @Override
    public void onRequestCompleted(String results) {
        // Only logs; the response text is not inspected, so a rejected registration looks the same
        // as success.
        Log.d(TAG, "Registration id was sent to server!" );
    }

    /**
     * Returns the package versionCode. NameNotFoundException for the app's own package is rethrown
     * unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
