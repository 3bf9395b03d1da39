/*
 * Holds a push notification's texts, image and link targets, an optional location target, an
 * expiry and version limits. It is filled either from a JSON string or from a Parcel.
 * parsePushJson maps JSON keys onto the setters. writeToParcel and the Parcel constructor must
 * list the fields in the same order so that a parceled object comes back intact.
 */
package com.zensadex.wildfire.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushObject implements Parcelable {
    String notificationTitle;
    String notificationText;

    String contentTitle;
    String contentText;
    String ctaUrl;
    long expiryDate;
    double lat;
    double lng;
    int radius;
    int jsonVersion;
    /**
     * Stays -1 when the JSON has no latest_app_version or target_api key, while the other numeric
     * fields default to 0.
     */
    int latestVersion = -1;
    int targetApiVersion = -1;

    String notificationImageUrl;
    String contentImageUrl;
    String ctaText;

    public static final Creator<PushObject> CREATOR = new Creator<PushObject>() {
        @Override
        public PushObject createFromParcel(Parcel in) {
            return new PushObject(in);
        }

        @Override
        public PushObject[] newArray(int size) {
            return new PushObject[size];
        }
    };

    public PushObject() {

    }

    /**
     * Parse errors are caught inside parsePushJson, so this constructor still returns an object,
     * possibly with only some fields set.
     */
    public PushObject(String jsonString) {
        parsePushJson(jsonString);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the eight strings, then
     * expiryDate, lat, lng, radius and the three version ints. A new field must be added at the
     * same position in both.
     */
    protected PushObject(Parcel in) {
        notificationTitle = in.readString();
        notificationText = in.readString();
        contentTitle = in.readString();
        contentText = in.readString();
        ctaUrl = in.readString();
        notificationImageUrl = in.readString();
        contentImageUrl = in.readString();
        ctaText = in.readString();
        expiryDate = in.readLong();
        lat = in.readDouble();
        lng = in.readDouble();
        radius = in.readInt();
        jsonVersion = in.readInt();
        latestVersion = in.readInt();
        targetApiVersion = in.readInt();
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getCtaUrl() {
        return ctaUrl;
    }

    public void setCtaUrl(String ctaUrl) {
        this.ctaUrl = ctaUrl;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getJsonVersion() {
        return jsonVersion;
    }

    public void setJsonVersion(int jsonVersion) {
        this.jsonVersion = jsonVersion;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getNotificationImageUrl() {
        return notificationImageUrl;
    }

    public void setNotificationImageUrl(String notificationImageUrl) {
        this.notificationImageUrl = notificationImageUrl;
    }

    public String getContentImageUrl() {
        return contentImageUrl;
    }

    public void setContentImageUrl(String contentImageUrl) {
        this.contentImageUrl = contentImageUrl;
    }

    public String getCtaText() {
        return ctaText;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public int getTargetApiVersion() {
        return targetApiVersion;
    }

    public void setTargetApiVersion(int targetApiVersion) {
        this.targetApiVersion = targetApiVersion;
    }

    /**
     * Fills fields in key order. json_version, notification_title and notification_expanded_text
     * are required, and the rest are set only when present. On a JSONException the stack trace is
     * printed and parsing stops, leaving any fields set before the failure in place. For example,
     * {"json_version":2,"notification_title":"A"} sets jsonVersion 2 and title A, then throws on
     * the missing expanded text, so latestVersion stays -1.
     */
    public void parsePushJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.setJsonVersion(jsonObject.getInt("json_version"));
            // A json_version of -1 skips every other key, leaving only the version set.
            if(this.getJsonVersion()!= -1) {
                this.setNotificationTitle(jsonObject.getString("notification_title"));
                this.setNotificationText(jsonObject.getString("notification_expanded_text"));
                // has() guards each optional key because the typed getters throw when a key is
                // absent. A present key whose value cannot be converted still throws and ends the
                // parse.
                if (jsonObject.has("latest_app_version"))
                    this.setLatestVersion(jsonObject.getInt("latest_app_version"));
                if (jsonObject.has("content_title"))
                    this.setContentTitle(jsonObject.getString("content_title"));
                if (jsonObject.has("content_text"))
                    this.setContentText(jsonObject.getString("content_text"));
                if (jsonObject.has("target_lat"))
                    this.setLat(jsonObject.getDouble("target_lat"));

                if (jsonObject.has("target_lng"))
                    this.setLng(jsonObject.getDouble("target_lng"));

                if (jsonObject.has("target_radius"))
                    this.setRadius(jsonObject.getInt("target_radius"));

                if (jsonObject.has("cta_url"))
                    this.setCtaUrl(jsonObject.getString("cta_url"));

                if (jsonObject.has("expiry_date"))
                    this.setExpiryDate(jsonObject.getLong("expiry_date"));

                if (jsonObject.has("notification_image_url"))
                    this.setNotificationImageUrl(jsonObject.getString("notification_image_url"));

                if (jsonObject.has("content_image_url"))
                    this.setContentImageUrl(jsonObject.getString("content_image_url"));

                if (jsonObject.has("cta_text"))
                    this.setCtaText(jsonObject.getString("cta_text"));

                if (jsonObject.has("target_api"))
                    this.setTargetApiVersion(jsonObject.getInt("target_api"));
            }
        } catch(JSONException exception) {
            // The failure is only logged, and callers see no sign of it beyond fields left at
            // their defaults.
            exception.printStackTrace();
        }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is unused; the write order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(notificationTitle);
        parcel.writeString(notificationText);
        parcel.writeString(contentTitle);
        parcel.writeString(contentText);
        parcel.writeString(ctaUrl);
        parcel.writeString(notificationImageUrl);
        parcel.writeString(contentImageUrl);
        parcel.writeString(ctaText);
        parcel.writeLong(expiryDate);
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        parcel.writeInt(radius);
        parcel.writeInt(jsonVersion);
        parcel.writeInt(latestVersion);
        parcel.writeInt(targetApiVersion);
    }
}
