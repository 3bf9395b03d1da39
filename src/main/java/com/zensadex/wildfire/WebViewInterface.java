package com.zensadex.wildfire;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript bridge GenericLoginActivity adds to its page as "Android". The captive scripts
 * call it on the JavaBridge thread, so each call is passed on to the UI thread.
 */
public class WebViewInterface {

    private static final String TAG = "WebViewInterface";
    private final GenericLoginActivity activity;

    public WebViewInterface(GenericLoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Called by loadjQuery_android.js once jQuery is on the page.
     */
    @JavascriptInterface
    public void jQueryLoaded() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.jQueryLoaded();
            }
        });
    }

    /**
     * Called by loginRecorder.js with the user's input on the page, as JSON text.
     */
    @JavascriptInterface
    public void userInputRecorded(String json) {
        final JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "Recorded input is not a JSON object");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.userInputRecorded(jsonObject);
            }
        });
    }
}
