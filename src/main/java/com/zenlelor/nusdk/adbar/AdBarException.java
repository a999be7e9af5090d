package com.zenlelor.nusdk.adbar;

/**
 * A configuration of the AdBar that cannot run; it ends the ad thread.
 */
public class AdBarException extends Exception {
    public AdBarException(String message) {
        super(message);
    }
}
