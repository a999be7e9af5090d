package com.zenlelor.nusdk.core;

/**
 * Constants shared by the NuSDK modules.
 */
public class Config {

    /**
     * The store the game is published on; sent to the server at init.
     */
    public enum eMarket {
        Google
    }

    /**
     * The modules that have a server of their own; NuCore.getSdrKeyForModuleId names each one's
     * entry in the server directory.
     */
    public enum eNuModule {
        AdBar,
        AlertWindow,
        ServerEvents
    }
}
