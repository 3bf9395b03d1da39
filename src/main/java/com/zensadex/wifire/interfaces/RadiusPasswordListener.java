package com.zensadex.wifire.interfaces;

/**
 * Receives the user's WiFire (RADIUS) password, or null when it could not be fetched.
 */
public interface RadiusPasswordListener {

    void onPasswordFetched(String password);
}
