/*
 * Holds the AdBar's error kinds as nested NuError subclasses. Each one fixes its own name and
 * description, takes the details of the occurrence from the caller, and carries the shared domain,
 * so a listener can tell which module the error came from.
 */
package com.zenlelor.nusdk.adbar;

import com.zenlelor.nusdk.core.NuError;

/**
 * The errors the AdBar reports to the NuListener.
 */
public class AdBarErrors {
    /**
     * Domain stamped on every error here; NuError.getDomain returns it, and
     * NuCore.notifyErrorListener logs under it.
     */
    private static final String DOMAIN = "AdBar";

    public static class Initialize extends NuError {
        public Initialize(String details) {
            super("Initialize", "The AdBar could not be initialized.", details, DOMAIN);
        }
    }

    public static class InvalidParameter extends NuError {
        public InvalidParameter(String details) {
            super("InvalidParameter", "A parameter given to the AdBar is not valid.", details, DOMAIN);
        }
    }

    public static class AlreadyStarted extends NuError {
        public AlreadyStarted(String details) {
            super("AlreadyStarted", "The AdBar is already running.", details, DOMAIN);
        }
    }

    public static class Network_Connection extends NuError {
        public Network_Connection(String details) {
            super("Network_Connection", "The AdBar has no network.", details, DOMAIN);
        }
    }
}
