package com.zensadex.wildfire.interfaces;

import android.support.annotation.Nullable;

import com.zensadex.wildfire.services.LoginApiService;

/**
 * Callback for a phone validation request; code may be null.
 */
public interface PhoneValidationListener {
    void onValidationRequest(String phoneNumber, LoginApiService.ValidationMethod method, @Nullable String code);
}
