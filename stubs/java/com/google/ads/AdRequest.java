/*
 * Stand-in for Google AdMob's AdRequest (com.google.ads), an ad service that is not available here.
 */
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        NETWORK_ERROR
    }
}
