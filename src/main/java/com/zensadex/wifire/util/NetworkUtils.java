package com.zensadex.wifire.util;

import com.zensadex.wifire.models.NetworkResponse;

import java.util.Map;

/**
 * Static helpers that only forward to WiFireUtils.sendHttpRequest. The overloads differ only in
 * how many arguments they pass on.
 */
public class NetworkUtils {

    /**
     * Makes a URL request.
     *
     * @param urlString URL
     * @param method    Request method to be used
     * @param body      Body to be sent
     * @return {@link NetworkResponse} of the request.
     */
    public static NetworkResponse makeUrlRequest(String urlString, String method, String body) {
        return WiFireUtils.sendHttpRequest(urlString, method, body);
    }

    /**
     * Makes a URL request with the given headers.
     */
    public static NetworkResponse makeUrlRequest(String urlString, String method, String body, Map<String, Object> headers, boolean secure) {
        return WiFireUtils.sendHttpRequest(urlString, method, body, headers, secure);
    }

    /**
     * Makes a URL request with the given headers and user credentials; the last flag passed on is {@code false}.
     */
    public static NetworkResponse makeUrlRequest(String urlString, String method, String body, Map<String, Object> headers, boolean secure, String userCredentials) {
        return WiFireUtils.sendHttpRequest(urlString, method, body, headers, secure, userCredentials, false);
    }
}
