/*
 * Supplies what a captive-portal login needs: which script file fits a network, the user's details
 * as script arguments, and script text that a WebView can run. getProvider reads a JSON table of
 * regex entries from the app's assets once, keeps it in regexJson, and returns the file named by
 * the first entry whose regex is found in the portal URL or the SSID. getCaptiveJsAsString loads a
 * script file from the same assets folder and wraps it, with optional extra JS, into one
 * javascript: string. The remaining helpers only extract a host name or log a pattern test.
 */
package com.zensadex.wildfire;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptiveHelper {

    /*
    Provider regex table, loaded lazily from captive_portals.json. Each entry's regex is matched against the
    captive url and the SSID to pick the provider's captive script file.
    */

    public static JSONArray regexJson = null;

    /**
     * Returns the "file" value of the first matching entry, or null when no entry matches. Entries
     * are tried in array order, and for each one the URL is tested before the SSID. find()
     * searches anywhere in the text, so an unanchored regex also matches a substring. Both
     * arguments must be non-null, because Pattern.matcher does not accept null.
     */
    public static String getProvider(String ssid, String url) {
        boolean matchFound = false;
        String provider = null;
        String fileName = null;
        String userData = "";

        // If JSON array hasn't been validated before, have a null check on the array.
        if (regexJson == null) {
            StringBuilder buf = new StringBuilder();
            BufferedReader json = null;

            try {
                InputStream in_s = App.mContext.getAssets().open("captivejs" + File.separator + "assets" + File.separator + "captive_portals.json");
                json = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
                String str;
                while ((str = json.readLine()) != null) {
                    // Lines are joined without newlines, which JSON parsing does not need.
                    buf.append(str);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (json != null) {
                    try {
                        json.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An empty or unreadable asset leaves regexJson null, so the next call tries to load
            // it again.
            if (buf.length() > 0) {
                try {
                    regexJson = new JSONArray(buf.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            for (int i = 0; i < regexJson.length(); i++) {
                JSONObject jsonObject = regexJson.getJSONObject(i);

                String regex = jsonObject.getString("regex");
                // provider and userData are used only for the log line after the loop.
                provider = jsonObject.getString("provider");

                if (jsonObject.has("_comment"))
                    userData = jsonObject.getString("_comment");

                // Each regex is compiled again for every entry on every call.
                Pattern p = Pattern.compile(regex);

                Matcher matchUrl = p.matcher(url);
                if (matchUrl.find()) {
                    matchFound = true;
                    fileName = jsonObject.getString("file");
                    break;
                }

                Matcher matchSSID = p.matcher(ssid);
                if (matchSSID.find()) {
                    matchFound = true;
                    fileName = jsonObject.getString("file");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On a match, the log line names the matched entry's provider.
        if (matchFound)
            Log.d("Provider match", provider + " " + userData);
        else
            Log.d("Provider match", "Failed");

        return fileName;
    }

    public static String getDomainName(String url) {
        String domain = null;
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
            domain = domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return domain;
    }

    /**
     * Only logs whether the text contains a fixed two-word name whose words may start with either
     * case. It returns nothing and changes no state.
     */
    public static void patternMatch(String url) {
        Pattern p = Pattern.compile("[Tt]ata [Dd]ocomo");
        Matcher matchText = p.matcher(url);
        if (matchText.find()) {
            Log.d("pattern match", "Tata Docomo Wi-Fi");
        } else {
            Log.d("pattern match", "Failed");
        }
    }


    /**
     * Builds the user fields for a portal script from the "login" preferences: PHONE_NUMBER,
     * COUNTRY_CODE, FULL_NAME, EMAIL, OS, and OTP only when the argument is non-empty.
     */
    public static JSONObject getCaptiveScriptArgs(String otpString) {

        JSONObject jsonObject = new JSONObject();
        String phone_number;
        String country_code;
        String full_name;
        String email;

        SharedPreferences sharedPreferences = App.mContext.getSharedPreferences("login", Context.MODE_PRIVATE);

        phone_number = sharedPreferences.getString("phone_number", null);
        country_code = sharedPreferences.getString("country_code", null);

        // The verified country code wins, and "country_code_temp" is the fallback.
        if (country_code == null) {
            country_code = sharedPreferences.getString("country_code_temp", null);
        }

        if (country_code != null && country_code.contains("+")) {
            // Every "+" is removed, so "+44" becomes "44". If no country code is stored at all it
            // stays null, and JSONObject.put with a null value leaves the key out.
            country_code = country_code.replace("+", "");
        }

        String firstName = sharedPreferences.getString("first_name", "");
        String lastName = sharedPreferences.getString("last_name", "");
        // Missing names default to empty strings, so when neither name is stored FULL_NAME is a
        // single space.
        full_name = firstName + " " + lastName;
        email = sharedPreferences.getString("email", "");

        // Fall back to the provisional number if no verified one is stored
        if (phone_number == null)
            phone_number = sharedPreferences.getString("phone_number_temp", "");

        try {
            jsonObject.put("PHONE_NUMBER", phone_number);
            jsonObject.put("COUNTRY_CODE", country_code);
            jsonObject.put("FULL_NAME", full_name);
            jsonObject.put("EMAIL", email);
            jsonObject.put("OS", "Android");
            if (otpString != null && otpString.length() > 0)
                jsonObject.put("OTP", otpString);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * This function concatenates a band of js functions to the primary js files and returns a
     * single string object to be executed using webview evalJavaScript()
     *
     * @param suffixArgs JS appended after the primary file's content, if not empty
     */
    public static String getCaptiveJsAsString(Context context, String jsFileName, @Nullable String suffixArgs) throws Exception {

        StringBuilder sb = new StringBuilder();
        /**
         * Read the primary js file
         */
        InputStream is = context.getAssets().open("captivejs" + File.separator + "assets" + File.separator + jsFileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String str;
        while ((str = reader.readLine()) != null) {
            // Each line is trimmed and joined with no separator, so the script must not depend on
            // line breaks: every statement needs its own semicolon, and a line comment would hide
            // everything after it.
            sb.append(str.trim());
        }

        // A missing asset or a read error is thrown to the caller rather than handled here.
        reader.close();
        String output = sb.toString();

        // Wraps the body and suffix in an immediately invoked function inside a javascript: URL.
        // For example, a body of "a();" with a suffix of "b(1);" gives "javascript:(function()
        // {a();b(1);})();".
        output = "javascript:(function() {" + output;
        if (suffixArgs != null && suffixArgs.length() > 0) {
            output += suffixArgs;
        }

        output += "})();";

        return output;

    }

}
