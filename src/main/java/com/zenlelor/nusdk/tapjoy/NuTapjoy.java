/*
 * Wraps TapjoyConnect statically: initTapjoy requests the connection for an activity and then sets
 * the flag that isTapjoyEnabled reports, and getTapjoy returns the shared instance TapjoyConnect
 * keeps.
 */
package com.zenlelor.nusdk.tapjoy;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;

/**
 * The NuSDK's access to Tapjoy, connected on first use.
 */
public class NuTapjoy {
    private static boolean bEnabled = false;

    public static boolean isTapjoyEnabled() {
        return bEnabled;
    }

    public static void initTapjoy(Activity activity) {
        TapjoyConnect.requestTapjoyConnect(activity);
        bEnabled = true;
    }

    public static TapjoyConnect getTapjoy() {
        return TapjoyConnect.getTapjoyConnectInstance();
    }
}
