package com.zensadex.wildfire.interfaces;

/**
 * Callback carrying a PIN verification result with user names and a new-user flag.
 */
public interface PinVerificationListener {
    void onVerification(String phone, String pinToken, String firstName, String lastName, boolean isNewUser, boolean result);
}
