/*
 * Stand-in for Google AdMob's AdSize (com.google.ads), an ad service that is not available here.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
