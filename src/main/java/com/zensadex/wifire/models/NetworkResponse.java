/*
 * Holds the status code, header map and body of an HTTP response. The status and header setters
 * return this so they can be chained, while the body setter returns nothing.
 */
package com.zensadex.wifire.models;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.util.List;
import java.util.Map;

public class NetworkResponse {

    int statusCode;

    Map<String, List<String>> headerFields;

    private String responseBody;

    public int getStatusCode() {
        return statusCode;
    }

    public NetworkResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public NetworkResponse setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
        return this;
    }

    /**
     * Builds an HTTP Basic Authorization value from username:password encoded as Base64 without
     * line breaks. For username a and password b, a:b becomes YTpi and the result is Basic YTpi.
     */
    public static String generateBasicAuthHeader(@NonNull String username, @NonNull String password) {
        String authenticationValue = username + ":" + password;
        String base64encoded = Base64.encodeToString(authenticationValue.getBytes(), Base64.NO_WRAP);
        String basicHeaderValue = "Basic " + base64encoded;

        return basicHeaderValue;

    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
