// Stand-in for Google Play services' GoogleSignInApi: Google's sign-in screen can't be had. The sign-in intent
// names no app; its result Intent carries the identity the user signs in as, in the extras "id" (required),
// "email", "givenName", "familyName", "photoUrl" and "idToken" (without it the account id stands as the token).
// No "id" (or no Intent, as when the user backs out) is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** the sign-in status code for a sign-in the user cancelled */
    private static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra("id") : null;
        if (id == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
        }
        String idToken = data.getStringExtra("idToken");
        String photoUrl = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = new GoogleSignInAccount(id, idToken != null ? idToken : id,
                data.getStringExtra("email"), data.getStringExtra("givenName"), data.getStringExtra("familyName"),
                photoUrl != null ? Uri.parse(photoUrl) : null);
        return new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS), account);
    }
}
