package com.zensadex.wildfire;

import com.google.firebase.FirebaseApp;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WifiConnector;

import org.robolectric.util.ReflectionHelpers;

import servers.StandInServers;

/**
 * Robolectric creates this in place of {@link App} in every test (it looks for "Test" + the manifest's application
 * class), so the server stand-ins run and the code reads their addresses before any class keeps one. Robolectric
 * keeps static state from test to test; each test is a new process to the app, so Firebase's apps and the SDK's
 * singletons start over before App.onCreate makes them.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        StandInServers.start();
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(WiFire.class, "instance", null);
        ReflectionHelpers.setStaticField(WiFire.class, "store", null);
        ReflectionHelpers.setStaticField(WiFire.class, "connectionListener", null);
        ReflectionHelpers.setStaticField(WifiConnector.class, "wifiManager", null);
        super.onCreate();
    }
}
