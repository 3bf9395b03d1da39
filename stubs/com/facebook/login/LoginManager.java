// Stand-in for the Facebook SDK's LoginManager: a plain sign-in with no Facebook app or server behind it.
//
// logInWithReadPermissions starts, for result with request code 64206, an explicit Intent for the component
// "com.facebook.FacebookActivity" in the app's package (extra "permissions": the asked permissions as a
// String ArrayList). Nothing in the app answers it: the sign-in is whatever result the test (or whoever
// plays the user) hands back. The activity passes that result to CallbackManager.onActivityResult, which
// reads it here:
//   - RESULT_OK with String extras naming the identity: "id" (required), and any of "name", "first_name",
//     "last_name", "email", "gender", "link", "locale", "picture" (a picture URL; the Graph answer gives it
//     as picture.data.url), optionally "access_token" (else a random token is made) -> onSuccess with an
//     AccessToken for that identity; GraphRequest.newMeRequest answers from it;
//   - an "error" extra -> onError(FacebookException(error));
//   - RESULT_CANCELED without "error" -> onCancel; RESULT_OK without "id" -> onError.
// In Robolectric: shadowOf(activity).getNextStartedActivityForResult(), then
// shadowOf(activity).receiveResult(thatIntent, Activity.RESULT_OK, resultIntentWithExtras).
package com.facebook.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final String[] PROFILE_FIELDS =
            {"id", "name", "first_name", "last_name", "email", "gender", "link", "locale"};

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        handleResult(resultCode, data, callback);
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(activity, "com.facebook.FacebookActivity"));
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private static void handleResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (data == null || data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("The login result names no Facebook identity"));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            for (String field : PROFILE_FIELDS) {
                String value = data.getStringExtra(field);
                if (value != null) {
                    profile.put(field, value);
                }
            }
            String picture = data.getStringExtra("picture");
            if (picture != null) {
                profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            }
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        String token = data.getStringExtra("access_token");
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(new LoginResult(new AccessToken(token, profile)));
    }
}
