/*
 * Stand-in for the Google Play licensing library's LicenseCheckerCallback
 * (com.android.vending.licensing), which is not available here.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME
    }
}
