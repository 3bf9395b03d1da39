package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

/**
 * Called once an operation ends: with null on success, or with the error.
 */
public interface OnCompletionListener {

    void onComplete(WiFireException exception);
}
