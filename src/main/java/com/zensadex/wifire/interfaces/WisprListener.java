package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

/**
 * Reports the result of a WISPr login or logout request.
 */
public interface WisprListener {

    enum WisprAction {LOGIN, LOGOUT}

    void onSuccess(WisprAction action);

    void onFailure(WiFireException exception, WisprAction action);
}
