package com.zenlelor.nusdk.alertwindow;

/**
 * Set with AlertWindow.setInGameActionListener: hears the in-game actions the server sends
 * ("iga://" alerts) and when a web alert page starts (true) and finishes (false) loading.
 */
public interface AlertWindowListener {
    void onInGameActionReceived(String action);

    void onAlertVisibilityChanged(boolean visible);
}
