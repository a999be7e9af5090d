package com.zenlelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Small helpers shared by the NuSDK modules.
 */
public class Utils {
    /**
     * @return true when the device has a connected network
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the host part of a server URL, or null when it has none
     */
    public static String getServerDomain(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }
}
