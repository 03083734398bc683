/*
 * Reports the kind of active network, read through App.appContext, as one of three int codes and
 * turns that code into a fixed English status line.
 */
package com.vellalor.mobilelocationapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellalor.mobilelocationapp.ui.App;

public class NetworkUtils {
    public static int WIFI_TYPE = 1;
    public static int MOBILE_TYPE = 2;
    public static int NONE_TYPE = 0;

    /**
     * Internet Connection Type
     *
     * @return type  is:
     * <p>
     * NetworkUtils.WIFI_TYPE = 1
     * <p>
     * NetworkUtils.MOBILE_TYPE = 2
     * <p>
     * NetworkUtils.NONE_TYPE = 0
     */
    public static int getConnectionType() {
        // getActiveNetworkInfo gives null when no network is active; an active network that is
        // neither Wi-Fi nor mobile, such as Ethernet, also maps to NONE_TYPE, so NONE does not
        // strictly mean offline.
        ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return WIFI_TYPE;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return MOBILE_TYPE;
        } else {
            return NONE_TYPE;
        }
        return NONE_TYPE;

    }

    /**
     * getConnectionType yields only these three codes, so one branch always matches and the method
     * never returns null.
     */
    public static String getConnectionStatusText() {
        String status = null;
        int conn = NetworkUtils.getConnectionType();
        if (conn == NetworkUtils.WIFI_TYPE) {
            status = "Wifi enabled";
        } else if (conn == NetworkUtils.MOBILE_TYPE) {
            status = "Mobile data enabled";
        } else if (conn == NetworkUtils.NONE_TYPE) {
            status = "Not connected to Internet";
        }
        return status;
    }
}
