/*
 * Stand-in for Tapjoy's TapjoyDisplayAdNotifier (com.tapjoy), an ad service that is not available here.
 */
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
    void getDisplayAdResponse(View view);

    void getDisplayAdResponseFailed(String error);
}
