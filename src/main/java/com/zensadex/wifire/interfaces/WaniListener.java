/*
 * Callbacks that report success with the response body, or failure with an exception, for a login
 * or logout action.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

public interface WaniListener {

    enum WaniAction {LOGIN, LOGOUT}

    void onSuccess(WaniAction action, String responseBody);

    void onFailure(WiFireException exception, WaniAction action);
}
