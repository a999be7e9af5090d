/*
 * Stand-in for Verizon's VCAST LicenseAuthenticator (com.verizon.vcast.apps), a licence service
 * that is not available here. It always refuses: every check, test checks included, answers
 * LICENSE_VALIDATION_FAILED.
 */
package com.verizon.vcast.apps;

import android.content.Context;

public class LicenseAuthenticator {
    public static final int LICENSE_VALIDATION_FAILED = 50;

    public LicenseAuthenticator(Context context) {
    }

    public int checkLicense(String keyword) {
        return LICENSE_VALIDATION_FAILED;
    }

    public int checkTestLicense(String keyword, int requestedResult) {
        return LICENSE_VALIDATION_FAILED;
    }
}
