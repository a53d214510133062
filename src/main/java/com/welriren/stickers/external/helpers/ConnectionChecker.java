/*
 * Reports whether the device has a Wi-Fi or mobile data connection, through a
 * MainActivity.ConnectionCheck callback that queries the system connectivity service via the
 * activity passed to the constructor.
 */
package com.welriren.stickers.external.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welriren.stickers.external.activity.MainActivity;

public class ConnectionChecker {
    private final Activity context;

    public ConnectionChecker(Activity activity) {
        context = activity;
    }

    public MainActivity.ConnectionCheck connectionCheck = new MainActivity.ConnectionCheck() {
        @Override
        public boolean isConnected() {
            boolean connected = false;
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // A connecting state counts as connected, but Wi-Fi or mobile must itself be connected
            // or connecting, so an active network of another type, such as Ethernet, alone yields
            // false.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                connected = (mobile != null && mobile.isConnectedOrConnecting()) ||
                        (wifi != null && wifi.isConnectedOrConnecting());
            }
            return connected;
        }
    };
}
