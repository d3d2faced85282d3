package com.fenbelix.ediagnostico.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenbelix.ediagnostico.AppController;

/**
 * On a connectivity change, sets the app's online flag and switches Firestore's network to match,
 * as AppController.onCreate does at startup.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean online = activeNetwork != null && activeNetwork.isConnected();
        AppController ac = AppController.getInstance();
        ac.setOnline(online);
        if (online) {
            ac.dbf.enableNetwork();
        } else {
            ac.dbf.disableNetwork();
        }
    }
}
