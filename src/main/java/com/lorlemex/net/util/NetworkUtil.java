/*
 * Reports the device's active network as one of three int codes (Wi-Fi, mobile or not connected)
 * by asking the system ConnectivityManager, and derives a yes/no internet check from that code.
 */
package com.lorlemex.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_NOT_CONNECTED = 0;

    private static NetworkUtil ourInstance = new NetworkUtil();

    public static NetworkUtil getInstance() {
        return ourInstance;
    }

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or an active one of any other type such as Ethernet, falls through to
        // TYPE_NOT_CONNECTED, so hasInternet returns false for it.
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    public static boolean hasInternet(Context context){
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }

}
