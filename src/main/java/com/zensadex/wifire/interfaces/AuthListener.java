package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

/**
 * Reports the result of authenticating the app with its API key.
 */
public interface AuthListener {

    void onSuccess();

    void onFailure(WiFireException exception);
}
