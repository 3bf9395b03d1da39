package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.enums.WiFiState;

/**
 * Receives the result of one connectivity probe.
 */
public interface NetworkStateListener {

    void onResult(WiFiState state);
}
