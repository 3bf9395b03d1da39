package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

/**
 * Receives errors that would otherwise be thrown to the caller.
 */
public interface WiFireErrorListener {

    void onError(WiFireException exception);
}
