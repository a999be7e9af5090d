package com.zenlelor.nusdk.core;

/**
 * Base of the events a module notifies to the NuListener.
 */
public class NuNotifyEvent extends NuEvent {
    protected NuNotifyEvent() {
        super(eEventType.Notify);
    }
}
