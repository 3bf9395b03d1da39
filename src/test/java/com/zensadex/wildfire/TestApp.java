package com.zensadex.wildfire;

import servers.StandInServers;

/**
 * Robolectric creates this in place of {@link App} in every test (it looks for "Test" + the manifest's application
 * class), so the server stand-ins run and the code reads their addresses before any class keeps one.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        StandInServers.start();
        super.onCreate();
    }
}
