/*
 * Stand-in for Google AdMob's AdView (com.google.ads), an ad service that is not available here.
 * It serves no real ad: loadAd shows a plain "AdMob" banner and tells the listener it received an
 * ad, or that it failed without a network; a click on the banner is told as onPresentScreen.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener listener;

    public AdView(Activity activity, AdSize size, String unitId) {
        super(activity);
        setBackgroundColor(Color.rgb(250, 200, 40));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onPresentScreen(AdView.this);
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null)
                    return;
                if (online) {
                    setText("AdMob");
                    listener.onReceiveAd(AdView.this);
                } else {
                    listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
                }
            }
        });
    }
}
