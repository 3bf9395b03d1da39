/*
 * Runs WISPr captive-portal login in an IntentService worker. The static login and logout calls
 * store one listener and action as shared static state, then start the service; a non-null
 * pendingListener marks an action in flight and makes further calls fail at once. onHandleIntent
 * probes the network, fetches the portal's redirect URL and passes the reply body to
 * handleResponse, which acts on the ResponseCode tag, possibly posting credentials to the LoginURL
 * and parsing that reply in turn. notifyResult delivers the outcome on the main thread and then
 * clears the pending state, and onDestroy also clears it.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.interfaces.WisprListener;
import com.zensadex.wifire.models.NetworkResponse;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WisprService extends WiFireBaseService {

    /**
     * Null means no action is pending; a call with a null listener leaves it null, so that call
     * neither blocks later ones nor receives a result.
     */
    static WisprListener pendingListener;
    static WisprListener.WisprAction pendingAction;

    public WisprService() {
        super("WisprService");
    }

    /**
     * Login to a captive portal that provides WISPr based login
     *
     * @param context  An Android context
     * @param listener An API callback that is invoked when the login operation completes
     */
    public static void login(Context context, final WisprListener listener) {
        startAction(context, "", WisprListener.WisprAction.LOGIN, listener);
    }

    /**
     * Logout of a captive portal that provides WISPr based login
     *
     * @param context  An Android context
     * @param listener An API callback that is invoked when the logout operation completes
     */
    public static void logout(Context context, final WisprListener listener) {
        startAction(context, "", WisprListener.WisprAction.LOGOUT, listener);
    }

    /**
     * The check and the assignment are not synchronized, so the busy test is only as strict as the
     * calling threads allow.
     */
    private static void startAction(Context context, String action, WisprListener.WisprAction wisprAction, final WisprListener listener) {
        if (pendingListener != null) {
            if (listener != null) {
                // A rejected call is told on the caller's own thread, and the pending listener and
                // action are left untouched.
                listener.onFailure(new WiFireException("Another Wispr action is already in progress"), wisprAction);
            }
        } else {
            pendingListener = listener;
            pendingAction = wisprAction;
            Intent wisprIntent = new Intent(context, WisprService.class);
            wisprIntent.setAction(action);
            context.startService(wisprIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Tells AutoLoginManager a service has started, before any network work.
            AutoLoginManager.onServiceStarted(getApplicationContext());
            final String action = intent.getAction();
            if ("".equals(action)) {
                // A null redirect URL means the probe found no captive portal, reported as
                // WISPR_INVALID_NETWORK.
                WiFiStateService.ProbeResult probeResult = WiFiStateService.probeNetwork(getApplicationContext());
                if (probeResult.getRedirectUrl() != null) {
                    NetworkResponse response = WiFireUtils.sendHttpRequest(probeResult.getRedirectUrl(), "", null);
                    // A 204 reply from the redirect URL means the network already reaches the
                    // internet, so no login is attempted.
                    if (response.getStatusCode() == 204) {
                        notifyResult(new WiFireException("Network already has internet access", ErrorCodes.CAPTIVE_LOGIN_ERROR_HAS_INTERNET_ACCESS));
                    } else {
                        handleResponse(response.getResponseBody());
                    }
                } else {
                    notifyResult(new WiFireException("Invalid captive portal", ErrorCodes.WISPR_INVALID_NETWORK));
                }
                // WiFiStateService.running is cleared whichever result was reported above.
                WiFiStateService.running = false;
            } else if ("".equals(action)) {
                String logoutUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("wispr_logout_url", null);
                if (logoutUrl != null) {
                    NetworkResponse response = WiFireUtils.sendHttpRequest(logoutUrl, "", "");
                    handleResponse(response.getResponseBody());
                } else {
                    notifyResult(new WiFireException("Not logged in to network", ErrorCodes.WISPR_NOT_LOGGED_IN));
                }
            }
        }
    }

    /**
     * Dispatches on ResponseCode: 0 posts credentials to LoginURL and parses that reply, 50 saves
     * LogoffURL and reports success, 100 and 102 report ReplyMessage as server error or timeout,
     * 150 removes the saved URL and reports success, and any other or missing code, or a null
     * body, reports an unexpected response. For example, a reply of 0 followed by a server reply
     * of 50 makes two calls and one success notification.
     */
    private void handleResponse(String response) {
        if (response != null) {
            WiFireLogger.debug("WisprResponse", response);
            WiFireException exception;
            String responseCode = extractTag(response, "ResponseCode");
            if (responseCode == null) {
                exception = new WiFireException("Unexpected response", ErrorCodes.WISPR_SERVER_ERROR);
                notifyResult(exception);
            } else {
                WiFireLogger.debug("WisprResponse", responseCode);
                String loginURL, logOffURL, msg;
                switch (responseCode) {
                    case "0":
                        //Login initiate//
                        loginURL = extractTag(response, "LoginURL");
                        // Recursion ends once a reply carries a code other than 0 or no code at
                        // all; each level sends one request.
                        handleResponse(WiFireUtils.sendHttpRequest(loginURL, "", "", buildLoginParams(), false).getResponseBody());
                        break;
                    case "50": //Login success //
                        logOffURL = extractTag(response, "LogoffURL");
                        // apply writes the preference asynchronously, and the success callback is
                        // posted right after.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .putString("wispr_logout_url", logOffURL)
                                .apply();
                        notifyResult(null);
                        break;
                    case "100": //Login Failure //
                        msg = extractTag(response, "ReplyMessage");
                        exception = new WiFireException(msg, ErrorCodes.WISPR_SERVER_ERROR);
                        notifyResult(exception);
                        break;
                    case "150": //Logout Success //
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("wispr_logout_url").apply();
                        notifyResult(null);
                        break;
                    case "102":
                        msg = extractTag(response, "ReplyMessage");
                        exception = new WiFireException(msg, ErrorCodes.WISPR_TIMEOUT);
                        notifyResult(exception);
                        break;
                    default:
                        exception = new WiFireException("Unexpected response", ErrorCodes.WISPR_UNEXPECTED_RESPONSE);
                        notifyResult(exception);
                        break;
                }
            }
        } else {
            notifyResult(new WiFireException("Unexpected response", ErrorCodes.WISPR_UNEXPECTED_RESPONSE));
        }
    }

    /**
     * Returns the trimmed first capture group of the first match, or null when nothing matches;
     * any exception from reading the group is swallowed and also gives null.
     */
    static String extractTag(@NonNull String responseBody, @NonNull String tagName) {
        String value = null;
        Pattern pattern = Pattern.compile("\\<" + tagName + "" + tagName + ">");
        Matcher matcher = pattern.matcher(responseBody);
        if (matcher.find()) {
            try {
                value = matcher.group(1).trim();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return value;
    }

    /**
     * A null exception means success. The callback is posted to the main looper so listeners run
     * on the UI thread, and the pending fields are cleared only after it returns, so a login
     * started from inside the callback is still rejected as already in progress.
     */
    private void notifyResult(final WiFireException exception) {
        if (pendingListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (exception == null) {
                        pendingListener.onSuccess(pendingAction);
                    } else {
                        pendingListener.onFailure(exception, pendingAction);
                    }
                pendingListener = null;
                pendingAction = null;
                }
            });
        }
    }

    /**
     * The user name comes from UserSession.generateLoginCredentials and the password from the
     * cached password, both read at the moment the login request is built.
     */
    private HashMap<String, Object> buildLoginParams() {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("UserName", UserSession.generateLoginCredentials(getApplicationContext()));
        paramMap.put("Password", UserSession.getCachedPassword(getApplicationContext()));
        return paramMap;
    }

    @Override
    public void onDestroy() {
        // Clears the shared pending state when the service ends, so the next login or logout is
        // not blocked.
        super.onDestroy();
        pendingAction = null;
        pendingListener = null;
    }
}
