package com.zenlelor.nusdk.core;

/**
 * Receives the events and errors of the NuSDK modules, on the UI thread.
 */
public interface NuListener {
    void onNotify(NuNotifyEvent event);

    void onError(NuError error);
}
