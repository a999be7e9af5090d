/*
 * Stand-in for the Barnes & Noble licence service, which is not available here. It always
 * refuses: every check answers false.
 */
package com.bn.licensing;

import android.content.Context;

public class BNLicenseChecker {
    public BNLicenseChecker(Context context) {
    }

    public boolean checkLicense(String packageName) {
        return false;
    }
}
