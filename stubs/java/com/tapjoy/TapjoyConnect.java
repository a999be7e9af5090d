/*
 * Stand-in for Tapjoy's TapjoyConnect (com.tapjoy), an ad service that is not available here.
 * It serves no real ad: getDisplayAd answers with a plain "Tapjoy" banner, or fails without a
 * network.
 */
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.TextView;

public class TapjoyConnect {
    private static TapjoyConnect instance = null;
    private final Context context;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    public static void requestTapjoyConnect(Context context) {
        instance = new TapjoyConnect(context);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            notifier.getDisplayAdResponseFailed("no network");
            return;
        }
        TextView banner = new TextView(context);
        banner.setText("Tapjoy");
        banner.setBackgroundColor(Color.rgb(60, 170, 90));
        banner.setTextColor(Color.WHITE);
        banner.setGravity(Gravity.CENTER);
        notifier.getDisplayAdResponse(banner);
    }
}
