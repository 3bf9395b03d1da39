package com.zensadex.wildfire.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Client of the number-verification API (Nexmo Verify style): requestVerification has a code
 * sent to the number by SMS, requestCheck checks the code typed. Each reply goes out as the local
 * broadcast "nexmoService" with "action" ("verify_number" or "check_otp"), "status" ("0" on
 * success, "-1" when the API could not be reached) and, for verify_number, "request_id".
 */
public class NexmoService {

    private static RequestQueue queue = null;

    public static void requestVerification(Context context, String number) {
        String url = Uri.parse(getBaseUrl() + "/verify/json").buildUpon()
                .appendQueryParameter("number", number).build().toString();
        send(context, url, "verify_number");
    }

    public static void requestCheck(Context context, String requestId, String code) {
        String url = Uri.parse(getBaseUrl() + "/verify/check/json").buildUpon()
                .appendQueryParameter("request_id", requestId)
                .appendQueryParameter("code", code).build().toString();
        send(context, url, "check_otp");
    }

    /** Read per request, so the wildfire.verifyapi.url setting points it elsewhere. */
    private static String getBaseUrl() {
        return System.getProperty("wildfire.verifyapi.url", "http://verify-api.example");
    }

    private static void send(Context context, String url, final String action) {
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Intent intent = new Intent("nexmoService");
                        intent.putExtra("action", action);
                        intent.putExtra("status", response.optString("status", "-1"));
                        if (!response.isNull("request_id"))
                            intent.putExtra("request_id", response.optString("request_id"));
                        broadcaster.sendBroadcast(intent);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Intent intent = new Intent("nexmoService");
                intent.putExtra("action", action);
                intent.putExtra("status", "-1");
                broadcaster.sendBroadcast(intent);
            }
        });
        // Each request sends an SMS or uses up a check, so it is not repeated on a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        request.setShouldCache(false);
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.add(request);
    }
}
