/*
 * Stand-in for Google AdMob's Ad (com.google.ads), an ad service that is not available here.
 */
package com.google.ads;

public interface Ad {
}
