package com.zensadex.wildfire.interfaces;

/**
 * Callback receiving the user's uid after a profile update, or null when it failed.
 */
public interface ProfileUpdateListener {
    void onProfileUpdated(String firebaseKey);
}
