package com.zensadex.wildfire.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zensadex.wildfire.interfaces.PhoneValidationListener;
import com.zensadex.wildfire.interfaces.PinVerificationListener;
import com.zensadex.wildfire.interfaces.ProfileUpdateListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the login API. A phone number is checked by an SMS code (sms) or by a missed call to
 * a number the API gives (cli); a checked number gets its uid "phone:<number>" and RADIUS
 * credentials, and the social profile picked at the last login step is stored against it.
 * Requests are form-encoded POSTs, replies JSON; every answer reaches the listener on the main
 * thread, a failed request as a null id.
 */
public class LoginApiService {

    private static final String TAG = "LoginApiService";
    private static RequestQueue queue = null;

    public enum ValidationMethod {
        sms, cli
    }

    /**
     * Asks for a verification of the number. The listener gets the request id (null on failure),
     * the method the API chose and, for cli, the number the user must call.
     */
    public static void validatePhone(Context context, String number, final ValidationMethod method, final PhoneValidationListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("number", number);
        params.put("method", method.name());
        post(context, "/validate", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ValidationMethod validationMethod = method;
                String methodName = getString(response, "method");
                if (methodName != null) {
                    validationMethod = ValidationMethod.valueOf(methodName);
                }
                listener.onValidationRequest(getString(response, "request_id"), validationMethod, getString(response, "dialing_number"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onValidationRequest(null, method, null);
            }
        });
    }

    /**
     * Checks the code typed for an sms request, or the missed call for a cli request (pin null).
     * The listener gets the uid and RADIUS username, password and id, with the new-user flag; a
     * refused check gives a null uid, and a failed request sets the last flag (server error).
     */
    public static void verifyPin(Context context, String number, String requestId, ValidationMethod method, String pin, final PinVerificationListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("number", number);
        params.put("method", method.name());
        if (requestId != null)
            params.put("request_id", requestId);
        if (pin != null)
            params.put("pin", pin);
        post(context, "/verify", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("verified", false)) {
                    listener.onVerification(getString(response, "uid"), getString(response, "radius_username"),
                            getString(response, "radius_password"), getString(response, "radius_id"),
                            response.optBoolean("new_user", false), false);
                } else {
                    listener.onVerification(null, null, null, null, false, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onVerification(null, null, null, null, false, true);
            }
        });
    }

    /**
     * Stores the social profile under the verified number; loginUid is "google:<id>" or
     * "facebook:<id>". The listener gets the number's uid, or null when it failed.
     */
    public static void updateProfile(Context context, String number, String loginUid, JSONObject socialJson, final ProfileUpdateListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("number", number);
        params.put("login_uid", loginUid);
        if (socialJson != null)
            params.put("social", socialJson.toString());
        post(context, "/profile", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onProfileUpdated(getString(response, "uid"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onProfileUpdated(null);
            }
        });
    }

    /**
     * Profile of a Google account: provider, id, email, first and last name, photo.
     */
    public static JSONObject getSocialJson(GoogleSignInAccount account) {
        JSONObject json = new JSONObject();
        try {
            json.put("provider", "google");
            json.put("id", account.getId());
            json.put("email", account.getEmail());
            json.put("first_name", account.getGivenName());
            json.put("last_name", account.getFamilyName());
            if (account.getPhotoUrl() != null)
                json.put("photo_url", account.getPhotoUrl().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Profile from a Facebook /me reply: provider, id, email, names, gender, link, locale, photo.
     */
    public static JSONObject getSocialJson(JSONObject me) {
        JSONObject json = new JSONObject();
        try {
            json.put("provider", "facebook");
            for (String field : new String[]{"id", "email", "name", "first_name", "last_name", "gender", "link", "locale"}) {
                json.put(field, getString(me, field));
            }
            JSONObject picture = me.optJSONObject("picture");
            if (picture != null && picture.optJSONObject("data") != null)
                json.put("photo_url", getString(picture.optJSONObject("data"), "url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The address is read per request, so the wildfire.loginapi.url setting points it elsewhere.
     * A reply that is not JSON counts as a failed request.
     */
    private static void post(Context context, String path, final Map<String, String> params, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = System.getProperty("wildfire.loginapi.url", "http://login-api.example") + path;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "Reply is not JSON: " + e.getMessage());
                    errorListener.onErrorResponse(new VolleyError(e));
                    return;
                }
                listener.onResponse(json);
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // A verification request must not be sent twice: a repeat would issue a second code.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        request.setShouldCache(false);
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.add(request);
    }

    /** The named string, or null when it is missing or JSON null. */
    private static String getString(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
