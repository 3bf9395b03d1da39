package com.zensadex.wildfire.interfaces;

/**
 * Callback receiving the result string of a profile update.
 */
public interface ProfileUpdateListener {
    void onProfileUpdated(String result);
}
