package com.zensadex.wildfire.interfaces;

import android.support.annotation.Nullable;

import com.zensadex.wildfire.services.LoginApiService;

/**
 * Callback for a phone validation request: its id (null on failure), the method chosen and, for a
 * missed call, the number to dial (may be null).
 */
public interface PhoneValidationListener {
    void onValidationRequest(String requestId, LoginApiService.ValidationMethod validationMethod, @Nullable String dialingNumber);
}
