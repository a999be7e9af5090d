/*
 * Holds the AlertWindow's error kinds as nested NuError subclasses. Each one fixes its name and
 * description, and takes the occurrence's details from the caller.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;

/**
 * The errors the AlertWindow reports to the NuListener.
 */
public class AlertWindowErrors {
    /**
     * Shared domain of these errors; NuCore.notifyErrorListener uses it as the log tag.
     */
    private static final String DOMAIN = "AlertWindow";

    public static class AlertError extends NuError {
        public AlertError(String details) {
            super("AlertError", "An alert could not be shown.", details, DOMAIN);
        }
    }

    public static class Initialize extends NuError {
        public Initialize(String details) {
            super("Initialize", "The AlertWindow could not be initialized.", details, DOMAIN);
        }
    }

    public static class InvalidParameter extends NuError {
        public InvalidParameter(String details) {
            super("InvalidParameter", "A parameter given to the AlertWindow is not valid.", details, DOMAIN);
        }
    }
}
