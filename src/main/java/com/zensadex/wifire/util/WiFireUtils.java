/*
 * Static Android helpers for location lookup and distance, network state and HTTP requests, power
 * and battery state, and XOR decoding of strings. The location helpers share the static
 * LocationProvider.lastLocation field. forceLocationUpdate fills it asynchronously,
 * getBestLocation reads it before falling back to the system's last known fixes, and
 * distanceFromCurrentLocation builds on getBestLocation. decryptBase64 feeds decryptString, which
 * applies xorBytes. The sendHttpRequest overloads all funnel into the seven-argument form, which
 * returns a NetworkResponse instead of throwing.
 */
package com.zensadex.wifire.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.interfaces.WiFireErrorListener;
import com.zensadex.wifire.models.NetworkResponse;
import com.zensadex.wifire.services.LocationProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFireUtils {

    /**
     * Returns null when location permission is missing or neither GPS nor network location is
     * enabled. Otherwise it tries the cached LocationProvider.lastLocation, then the GPS last
     * known fix, then the network one, and may still return null if none has a fix.
     */
    public static Location getBestLocation(Context context) {
        Location bestLocation = null;
        if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context) && WiFireUtils.isLocationEnabled(context))
        {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context))
            {
                // Prefer the cached location, then GPS, then network
                if (LocationProvider.lastLocation != null)
                {
                    // This value is set by the listener in forceLocationUpdate and is returned
                    // with no check of its age.
                    bestLocation = LocationProvider.lastLocation;
                }
                else
                {
                    bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(bestLocation == null){
                        bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
            else
            {
                WiFireLogger.error("Location permission denied");
            }
        }

        return bestLocation;
    }

    /**
     * Reports true if either the GPS or the network provider is enabled. Each query sits in its
     * own try, so a failure counts as disabled for that provider only.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        // exceptions will be thrown if provider is not permitted.
        try {
            isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            // The network provider is queried only when GPS was false, so a failure here cannot
            // undo a true GPS result.
            isGpsEnabled = isGpsEnabled ? isGpsEnabled : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        return isGpsEnabled;
    }

    /**
     * Returns the distance in meters from the best known location, or -1 when there is no location
     * or either target coordinate is exactly 0. For example, a point with latitude 0 and longitude
     * 10 returns -1.
     */
    public static double distanceFromCurrentLocation(double lat, double longt, Context mContext) {
        double dist = -1;

        Location location = getBestLocation(mContext);

        if (location != null && lat != 0 && longt != 0) {
            float[] disArray = new float[4];
            // Location.distanceBetween writes the distance in meters to element 0 and the bearings
            // to elements 1 and 2, so a four-element array is large enough.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, longt, disArray);
            dist = disArray[0];
        }

        return dist;
    }

    /**
     * Unlike distanceFromCurrentLocation, this does no zero check and needs no device location.
     * The float distance in meters is widened to double.
     */
    public static double distanceBetweenPoints(double lat, double longt, double lat2, double longt2) {
        float[] disArray = new float[4];
        Location.distanceBetween(lat, longt, lat2, longt2, disArray);
        return disArray[0];
    }

    /**
     * Each line is trimmed and appended with no separator, so line breaks and leading or trailing
     * whitespace are lost. For example, the lines "  {\"a\":1," and "  \"b\":2}" become
     * {"a":1,"b":2}. Open and read failures propagate to the caller.
     */
    public static String readAssetFile(Context context, String filePath) throws Exception {
        String result = null;

        StringBuilder buf = new StringBuilder();
        InputStream json = context.getAssets().open(filePath);
        BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
        String str;

        while ((str = in.readLine()) != null) {
            buf.append(str.trim());
        }

        in.close();
        result = buf.toString();
        return result;
    }

    /**
     * checks for DB - requires valid filesDir initialised
     */
    public static boolean hasLoginDatabase(Context context) {
        boolean flag = false;
        File path = context.getFilesDir();
        // The parent of the files directory is the app's data directory, so this names
        // databases/loginEngine.db beside files. Only the file's existence is checked.
        String fileName = path.getParent() + File.separator + "databases" + File.separator + "loginEngine.db";
        File loginDb = new File(fileName);
        if (loginDb.exists()) {
            flag = true;
        }
        return flag;
    }

    /**
     * Low end means SDK KitKat or below, or a low RAM device
     */
    public static boolean isLowEndDevice(Context context) {
        // API 19 or older counts as low end without asking ActivityManager.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return true;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
    }

    /**
     * Copies the varargs into a new mutable ArrayList in argument order. With no arguments, the
     * result is an empty list.
     */
    public static <T> List<T> toList(T ... items) {
        List<T> result = new ArrayList<>();
        for (T item:items) {
            result.add(item);
        }
        return result;
    }


    /**
     * Check the connection state of the phone
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // There is no active network when it is null, and that case returns false.
        return ((activeNetwork != null) && activeNetwork.isConnected());
    }

    /**
     * Check if on MOBILE data
     */
    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only TYPE_MOBILE counts, so other connected types such as ethernet return false.
        return ((activeNetwork != null) && activeNetwork.isConnected() && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI
                && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /** Get the Network Generation */
    public static String getNetworkGeneration(Context context) {
        String generation = "unknown";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any type not listed here, such as NETWORK_TYPE_NR, falls to the default and yields
        // "unknown".
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                generation = "2G";
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                generation = "3G";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                generation = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                generation = "unknown";
                break;
        }
        return generation;
    }

    /**
     * Request a single location update and cache the result
     */
    static public void forceLocationUpdate(Context context) {

        // Returns at once and never blocks. The fix arrives later through the listener, which
        // stores it in LocationProvider.lastLocation for the next getBestLocation call.
        if (WiFireUtils.isLocationEnabled(context) && PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // With enabledOnly true, getBestProvider returns null when no enabled provider exists,
            // and then no update is requested. The request itself passes the criteria, not this
            // provider name.
            String provider = locationManager.getBestProvider(criteria, true);

            if (provider != null) {
                // A null Looper delivers the callback on the calling thread's Looper.
                locationManager.requestSingleUpdate(criteria, new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            // Copying the fix keeps the cached value apart from the object handed
                            // to the listener.
                            LocationProvider.lastLocation = new Location(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                        WiFireLogger.log("forceLocationUpdate - Provider changed " + String.valueOf(i));
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                        WiFireLogger.log("forceLocationUpdate - Provider enabled " + s);
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        WiFireLogger.log("forceLocationUpdate - Provider disabled " + s);
                    }
                }, null);
            }
        }
    }

    /**
     * Delivers the error to the listener when one is given, otherwise throws it. Throwing without
     * a throws clause requires WiFireException to be unchecked.
     */
    public static void notifyError(final WiFireException exception, WiFireErrorListener errorListener) {
        if (errorListener != null) {
            errorListener.onError(exception);
        } else {
            // no listener
            throw exception;
        }
    }

    // XORs the string with a key built from two Base64-encoded masks
    public static String decryptString(String string) {
        // The key is the byte-wise XOR of the two decoded masks. It is then applied cyclically to
        // the string's bytes, which are encoded and decoded in the platform default charset.
        byte[] mask1 = Base64.decode(ConnectionErrors.encryptedRecords[0], Base64.DEFAULT);
        byte[] mask2 = Base64.decode(ConnectionErrors.encryptedRecords[1], Base64.DEFAULT);
        byte[] combined = new byte[mask1.length];
        for (int index = 0; index < mask2.length; index++) {
            combined[index] = (byte) (mask1[index] ^ mask2[index]);
        }
        byte[] bytes = string.getBytes();
        xorBytes(bytes, combined);
        return new String(bytes);
    }

    /**
     * Modifies data in place, cycling through the key by modulo. For example, 5 data bytes and a
     * 2-byte key use key[0], key[1], key[0], key[1], key[0]. Returns data.length, and an empty key
     * throws ArithmeticException when data is non-empty.
     */
    public static int xorBytes(byte[] data, byte[] key) {
        int index = 0;
        while (index < data.length) {
            data[index] = (byte) (key[index % key.length] ^ data[index]);
            index++;
        }
        return index;
    }

    /**
     * Base64-decodes the input, reads the bytes as UTF-8, then XOR-decodes the text through
     * decryptString.
     */
    public static String decryptBase64(String base64Encoded) {
        String decrypted = null;
        byte[] base64Bytes = Base64.decode(base64Encoded, Base64.DEFAULT);
        try {
            decrypted = WiFireUtils.decryptString(new String(base64Bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public static long getBootTimeMillis(){
        // Subtracting the milliseconds since boot, including deep sleep, from the wall clock gives
        // the boot moment in wall-clock time. The result shifts if the user changes the clock.
        long bootTimeStamp = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return bootTimeStamp;
    }

    public static String getAppVersionName(Context context){
        // Stays null if the package manager cannot find this package.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Sends with no parameters, no token and no redirect following.
     */
    public static NetworkResponse sendHttpRequest(String url, String userAgent,
                                                  String method){
        return sendHttpRequest(url, userAgent, method, null, false);
    }

    public static NetworkResponse sendHttpRequest(String url, String userAgent,
                                                  String method, Map<String, Object> parameters, boolean isMethodPOST){
        return sendHttpRequest(url, userAgent, method, parameters, isMethodPOST, null, false);
    }

    /**
     * Returns status -1 if anything fails before a response is parsed. Otherwise it returns the
     * status, the headers and the body, with lines joined without newlines. A null method becomes
     * GET. Parameters go in the body as JSON when isMethodPOST is true, otherwise form-encoded,
     * whatever the method.
     */
    public static NetworkResponse sendHttpRequest(String url, String userAgent, String method, Map<String, Object> parameters, boolean isMethodPOST, String authToken, boolean followRedirect) {
        // Stays as the result whenever an IOException is caught below.
        NetworkResponse response = new NetworkResponse().setStatusCode(-1);
        HttpURLConnection urlConnection = null;

        try{
            URL mURL = new URL(url);
            urlConnection = (HttpURLConnection) mURL.openConnection();

            if(urlConnection != null){
                StringBuilder dataBuffer = new StringBuilder();
                try{
                    if(userAgent != null){
                        urlConnection.setRequestProperty("User-Agent", userAgent);
                    }

                    // Redirects are off unless requested, so a 3xx response is returned with its
                    // own status and headers.
                    urlConnection.setInstanceFollowRedirects(followRedirect);

                    if(method == null){
                        method = "GET";
                    }

                    if(authToken != null){
                        urlConnection.setRequestProperty("Authorization", authToken);
                    }

                    urlConnection.setRequestMethod(method);
                    urlConnection.setUseCaches(false);
                    urlConnection.setReadTimeout(5000);
                    // Both connecting and each read give up after 5 seconds with an IOException,
                    // which yields the -1 response.
                    urlConnection.setConnectTimeout(5000);

                    if(parameters != null){
                        byte[] postData;

                        // send parameters as JSON, otherwise form-encoded
                        if(isMethodPOST){
                            JSONObject jsonParams = new JSONObject();
                            try {
                                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                                    jsonParams.put(entry.getKey(),entry.getValue());
                                }
                            } catch (JSONException e) {
                                // A failing put stops the loop, so later entries are left out, but
                                // the partly built object is still sent.
                                e.printStackTrace();
                            }
                            postData = jsonParams.toString().getBytes("UTF-8");
                            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        }
                        else{
                            StringBuilder postDataBuilder = new StringBuilder();
                            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                                // An ampersand separates pairs after the first. For example, a=1
                                // and b="x y" become "a=1&b=x+y" in the map's iteration order.
                                if (postDataBuilder.length() != 0) {
                                    postDataBuilder.append('&');
                                }
                                postDataBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                                postDataBuilder.append('=');
                                postDataBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                            }
                            postData = postDataBuilder.toString().getBytes("UTF-8");
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }

                        // The length counts encoded bytes, not characters, so multi-byte UTF-8
                        // text is measured correctly.
                        urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                        urlConnection.setDoOutput(true);
                        urlConnection.getOutputStream().write(postData);
                    }

                    // getInputStream throws for 4xx/5xx statuses, so their body is read from the
                    // error stream, which is null when there is none.
                    InputStream stream = urlConnection.getResponseCode() < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                    // A missing error body is replaced by an empty stream, so the read loop yields
                    // an empty string.
                    InputStream in = new BufferedInputStream(stream != null ? stream : new ByteArrayInputStream(new byte[0]));
                    BufferedReader dataBufferReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String readDataBuffer;
                    while ((readDataBuffer = dataBufferReader.readLine()) != null) {
                        dataBuffer.append(readDataBuffer);
                    }

                    // The status was already fetched above, and this call returns the cached
                    // value.
                    int statusCode = urlConnection.getResponseCode();
                    Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
                    response = new NetworkResponse();
                    response.setHeaderFields(responseHeaders).setStatusCode(statusCode).setResponseBody(dataBuffer.toString());
                }
                catch (IOException e){
                    // Failures after the connection opens, including timeouts and write errors,
                    // leave the -1 response in place.
                    WiFireLogger.error("HTTP request failed: " + e);
                }
            }
        }
        catch (IOException e){
            WiFireLogger.error("HTTP request failed: " + e);
        }
        finally{
            // Runs on every path, including failures, so the connection is always released.
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return response;
    }

    public static boolean canWriteSettings(Context context){
        boolean result = false;
        //Only possible on android 6.0 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Settings.System.canWrite exists only from API 23. Older versions report false.
            result = Settings.System.canWrite(context.getApplicationContext());
        }
        return result;
    }

    public static boolean isPowerSaveMode(Context context) {
        // isPowerSaveMode exists from API 21. Older devices report false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isPowerSaveMode();
        }
        else{
            return false;
        }
    }

    public static boolean isDeviceIdleMode(Context context) {
        // Doze idle mode exists from API 23. Older devices report false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isDeviceIdleMode();
        }
        else{
            return false;
        }
    }

    public static float getBatteryPercent(Context context) {
        // Registering a null receiver registers nothing and returns the current sticky
        // battery-changed intent, or null.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = -1;
        int scale = -1;

        if(batteryStatus != null){
            batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // A missing intent or extra falls back to 50 percent.
        if((scale == -1 || batteryLevel == -1)){
            return 50.0f; /* return default 50% - something went wrong */
        }

        // For example, level 37 at scale 100 gives 37.0, and level 150 at scale 200 gives 75.0.
        return ((float) batteryLevel / (float) scale) * 100.0f;
    }
}
