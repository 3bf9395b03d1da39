// Stand-in for the Facebook SDK's AccessToken: the token a sign-in gives, bound to the signed-in identity
// (the profile the login result named; GraphRequest's "me" request answers from it).
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private final String token;
    private final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    JSONObject getProfile() {
        return profile;
    }
}
