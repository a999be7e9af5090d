package com.zenlelor.nusdk.livetuning;

/**
 * Follows the busy screen: its start, the progress and state of the update it shows, and the
 * user's close (confirm button) or cancel (Back).
 */
public interface BusyStateListener {
    void onStart();

    void onProgressChange(long currentProgress);

    void onStateChange(BusyStateActivity.eNLTStates state);

    void onClose();

    void onCancel();
}
