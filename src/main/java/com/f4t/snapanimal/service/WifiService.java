/*
 * Keeps one lazily created, process-wide wrapper around ConnectivityManager that reports whether a
 * network is connected or connecting; isOnline returns true until initializeWithApplicationContext
 * has been called.
 */
package com.f4t.snapanimal.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiService {
    private ConnectivityManager connectivityManager;
    private static WifiService instance;

    /**
     * Takes the application context, since the manager is held by a static instance that lives as
     * long as the process.
     */
    public void initializeWithApplicationContext(Context appContext) {
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiService getInstance() {
        if (instance == null) {
            instance = new WifiService();
        }
        return instance;
    }

    public boolean isOnline() {
        if (connectivityManager == null) {
            return true;
        }

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
