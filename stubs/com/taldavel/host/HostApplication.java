package com.taldavel.host;

import android.app.Application;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.dotnet.DNBridgeHolder;

/**
 * Stand-in for the .NET host app's Application (the manifest names it as
 * android:name="com.taldavel.host.HostApplication"). Like the host, it creates the
 * CoreApplication, sets the bridge (here a StandInBridge), then runs CoreApplication.onCreate;
 * the bridge must be set before onCreate, which asks it for the build type.
 */
public class HostApplication extends Application {

    private static StandInBridge _bridge;

    /**
     * The bridge set in onCreate, or null before it ran.
     */
    public static StandInBridge getBridge() {
        return _bridge;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CoreApplication.createCoreApplication(this, this);
        _bridge = new StandInBridge();
        DNBridgeHolder.setBridge(_bridge);
        CoreApplication.getCoreApplication().onCreate();
    }
}
