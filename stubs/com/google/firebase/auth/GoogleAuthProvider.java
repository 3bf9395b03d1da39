// Stand-in for Firebase Auth's GoogleAuthProvider: makes a credential from a Google sign-in's ID token (or, when
// that is null, its access token).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken);
    }
}
