/*
 * Runs precondition checks that return a WiFireException for the first failed condition, or null
 * when every condition passes, instead of throwing. Authentication needs a logged-in store and
 * stored user details. Prime eligibility needs WiFi, a Prime user and a Prime network, checked in
 * that order.
 */
package com.zensadex.wifire;

import android.content.Context;

import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;

class NetworkChecks {

    static WiFireException checkAuthenticated(Context context) {

        WiFireException exception = null;

        if (!WiFireStore.isLoggedIn()) {
            exception = new WiFireException("WiFire is unauthenticated", ErrorCodes.APP_UNAUTHENTICATED);
        } else {
            // A null context throws only once the store reports a login; when logged out, the
            // unauthenticated result is returned first.
            if (context == null) {
                throw new IllegalArgumentException("Calling activity is null");
            }
            if (!UserSession.hasUserDetails(context)) {
                exception = new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET);
            }
        }

        return exception;
    }

    static WiFireException checkPrimeEligibility(Context context) {
        WiFireException exception = null;

        boolean userIsPrime = UserSession.isPrimeUser(context);

        String ssid = WifiConnector.getCurrentSsid(context);
        String redirectUrl = WiFireReceiver.getCurrentRedirectUrl(context);
        // A null SSID counts as a non-Prime network.
        boolean networkIsPrime = ssid != null && AutoLoginManager.isPrimeNetwork(ssid, redirectUrl);

        if (!WiFireHelper.isWiFiConnected(context)) {
            exception = new WiFireException("Not connected to WiFi");
        } else if (!userIsPrime) {
            exception = new WiFireException("User is not Prime");
        } else if (!networkIsPrime) {
            exception = new WiFireException("This network does not support WiFire Prime");
        }

        return exception;
    }
}
