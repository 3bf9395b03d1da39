package com.zensadex.wildfire.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service that picks a random public photo near the last known location and broadcasts its
 * URL as "nearby_place_image_url" with the extra "url".
 */
@Deprecated
public class PanoramioPhotoService extends IntentService {

    private final static String TAG = "PanoramioPhotoService";
    /**
     * Asks for the first 40 public photos; the bounding box and size parameters are appended in
     * getPhotoUrl.
     */
    private static final String basePhotoURL = "http://www.panoramio.com/map/get_panoramas.php?set=public&from=0&to=40&";

    public PanoramioPhotoService() {
        super("PanoramioPhotoService");
    }

    /**
     * This function sends an intent to the service instructing it to search for a photo of the
     * area surrounding the device's last known location.
     *
     * @param context
     */
    public static void getPhoto(Context context) {
        Intent i = new Intent(context, PanoramioPhotoService.class);
        i.setAction("getPhoto");
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            intent.getAction();
            Location location = Util.getLocation(getApplicationContext());
            // check if the device has a single last known location else return;
            if (location == null) return;

            // Any non-null result is broadcast; a failed request gives null and is not.
            String jsonResult = getPhotoUrl();

            // If we got a result from the API, proceed with parsing the JSON and extract
            // the URL text of the photo.
            if (jsonResult != null) {

                // Get the local broadcast manager instance
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(App.mContext);

                // Create a new broadcast to send the status update
                Intent photoUrl = new Intent("nearby_place_image_url");

                // Set the text of the photo URL as an intent extra (Key-value pair)
                photoUrl.putExtra("url", parseJson(jsonResult));

                // Send the broadcast
                broadcaster.sendBroadcast(photoUrl);
            }
        }
    }

    /**
     * Returns the JSON response of the API call, null if the response code was not 200 or the
     * request failed, or the response code as a string if no connection could be opened.
     */
    private String getPhotoUrl() {

        String responseString = null;
        int responseCode = -1;
        HttpURLConnection urlConnection = null;

        // Build the URL for the API call
        StringBuilder urlString = new StringBuilder();
        Location location = Util.getLocation(getApplicationContext());
        urlString.append(basePhotoURL);
        urlString.append("minx=");
        // The box spans 0.1 degree each way. At latitude 12.9 and longitude 77.6 it runs from 77.5
        // to 77.7 and from 12.8 to 13.0, about 22 km tall.
        urlString.append(location.getLongitude() - 0.1);
        urlString.append("&miny=");
        urlString.append(location.getLatitude() - 0.1);
        urlString.append("&maxx=");
        urlString.append(location.getLongitude() + 0.1);
        urlString.append("&maxy=");
        urlString.append(location.getLatitude() + 0.1);
        urlString.append("&size=medium&mapfilter=true");

        try {

            // Create a URL given the URL string and try to open a connection to the URL.
            URL url = new URL(urlString.toString());
            urlConnection = (HttpURLConnection) url.openConnection();

            if (urlConnection != null) {

                // Set the connection method and options
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(true);
                // Redirects are not followed, so a 3xx reply is not 200 and the method returns
                // null instead of a body.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                // Create a string builder to hold the JSON response while it is being streamed
                StringBuilder sBuilder = new StringBuilder();

                // If the response code is 200, the request was successful, continue parsing the
                // response data.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // Fill up the responseString with lines retrieved from the inputStream.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader( new InputStreamReader(in, "UTF-8"));

                    // readLine drops line breaks, and the lines are joined without separators,
                    // which the JSON parser accepts.
                    for (String line; (line = reader.readLine()) != null;) {
                        sBuilder.append(line);
                    }

                    responseString = sBuilder.toString();
                }

            } else {
                return String.valueOf(responseCode);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return responseString;
    }

    /**
     * This function is responsible for parsing the JSON obtained from the Panoramio
     * API call. It takes a String as the param and tries to create a JSONObject, further
     * it retrieves one of the photos at random using the Random() class and returns its URL,
     * or null if none was found.
     * @param jsonString
     */
    private String parseJson(String jsonString) {

        JSONObject rootJsonObject = null;
        try {
            rootJsonObject = new JSONObject(jsonString);

            if (rootJsonObject.has("photos")) {
                JSONArray photos = rootJsonObject.getJSONArray("photos");
                int photoArrayLength = photos.length();
                Random r = new Random();

                if (photoArrayLength > 0) {
                    // The bound is exclusive, giving an index from 0 to length-1. The length check
                    // above avoids nextInt(0), which throws.
                    int photoNumber = r.nextInt(photoArrayLength);
                    JSONObject photoObject = photos.getJSONObject(photoNumber);

                    if (photoObject.has("photo_file_url")) {
                        // A chosen photo without "photo_file_url" gives null; no other entry is
                        // tried.
                        return photoObject.getString("photo_file_url");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
