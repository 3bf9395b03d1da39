/*
 * Callbacks for an automatic login attempt: one when it starts and one when it completes, each
 * tagged with the login type.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

import java.util.HashMap;

public interface AutoLoginListener {

    void onLoginStarted(boolean started, LoginType loginType);

    void onLoginComplete(WiFireException exception, LoginType loginType, HashMap<String, Object> success);

    enum LoginType {
        WISPR, WANI, GENERIC
    }
}
