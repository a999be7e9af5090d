/*
 * Carries an event type fixed at construction; the protected constructor limits creation to this
 * package and subclasses.
 */
package com.zenlelor.nusdk.core;

public class NuEvent {

    protected NuEvent(eEventType eventType) {
        this.eventType = eventType;
    }
    
    public eEventType getEventType() { 
        return this.eventType; 
    }

    public enum eEventType {
        Unknown,
        Error,
        Notify
    }
                       
    private eEventType eventType;
}
