// Stand-in for Firebase Auth's FirebaseUser: the signed-in user of this stand-in (uid, email if signed in with
// one, and the provider that signed it in).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String providerId;

    FirebaseUser(String uid, String email, String providerId) {
        this.uid = uid;
        this.email = email;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getProviderId() {
        return providerId;
    }
}
