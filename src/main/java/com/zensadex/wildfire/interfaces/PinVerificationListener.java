package com.zensadex.wildfire.interfaces;

/**
 * Callback carrying a PIN verification result: the user's uid with RADIUS credentials and a
 * new-user flag; a null uid is a refused check, serverError a failed request.
 */
public interface PinVerificationListener {
    void onVerification(String firebaseKey, String radiusUsername, String radiusPassword, String radiusUserId, boolean newUser, boolean serverError);
}
