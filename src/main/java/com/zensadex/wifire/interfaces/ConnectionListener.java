package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

/**
 * Reports the result of a connection attempt to a hotspot.
 */
public interface ConnectionListener {

    void onSuccess();

    void onFailure(WiFireException exception);
}
