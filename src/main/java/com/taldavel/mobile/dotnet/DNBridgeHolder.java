package com.taldavel.mobile.dotnet;

/**
 *  Holds the native bridge as a global singleton
 */
public class DNBridgeHolder {

    public static INativeBridge getBridge() {
        return _bridge;
    }

    public static void setBridge(INativeBridge bridge) {
        _bridge = bridge;
    }

    /**
     * Null until setBridge is called. getBridge returns whatever was set last.
     */
    private static INativeBridge _bridge;
}
