package com.zenlelor.nusdk.core;

/**
 * Events of NuCore.
 */
public class CoreEvents {
    /**
     * NuCore has its session and the server directory; the modules may start.
     */
    public static class CoreInitSuccess extends NuNotifyEvent {
    }
}
