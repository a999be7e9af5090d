/*
 * Stand-in for Flurry's FlurryAgent (com.flurry.android), an analytics service that is not
 * available here. It only logs what it is given, under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "onEvent " + eventId + " " + parameters);
    }
}
