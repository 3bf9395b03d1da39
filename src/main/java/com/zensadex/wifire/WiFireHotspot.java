/*
 * Parcelable value object that exposes a hotspot to app code: SSID, place name, signal, rating,
 * average speeds, coordinates and id. It is built from a WiFiNetwork plus a signal value and an
 * id, and its setters are protected, so outside code can only read it. The Parcel constructor and
 * writeToParcel must keep the same field order. Equality and hashing depend only on the SSID and
 * coordinates.
 */
package com.zensadex.wifire;

import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

public class WiFireHotspot implements Parcelable{
    private String ssid;
    private String name;
    /**
     * A value of 0 is treated as an unknown signal by getSignalLevel.
     */
    private int rssi;
    private double rating;
    private double averageUploadSpeed;
    private double averageDownloadSpeed;
    private double latitude;
    private double longitude;
    private String id;

    protected WiFireHotspot() {}

    /**
     * A non-null speed list must hold at least two entries: index 0 is download and index 1 is
     * upload. Without a location list of size two or more, latitude and longitude stay 0.0.
     */
    protected WiFireHotspot(WiFiNetwork network, int signal, String id) {
        setSsid(network.getSsid());
        setName(network.getPlaceName());
        setId(id);
        rssi = signal;
        setRating(network.getAggregateRating());
        if (network.getSpeed() != null) {
            setAverageDownloadSpeed(network.getSpeed().get(0));
            setAverageUploadSpeed(network.getSpeed().get(1));
        }

        //store location
        if (network.getL() != null && network.getL().size() > 1) {
            setLatitude(network.getL().get(0));
            setLongitude(network.getL().get(1));
        }
    }

    public String getSsid() {
        return ssid;
    }

    protected void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public int getSignalLevel(int numLevels) {
        if(rssi == 0) { // 0 marks an unknown signal strength
            return -1;
        }
        // Maps rssi into a level from 0 to numLevels - 1, so callers must tell -1 (unknown) apart
        // from the lowest level 0.
        return WifiManager.calculateSignalLevel(rssi, numLevels);
    }

    public double getRating() {
        return rating;
    }

    protected void setRating(double rating) {
        this.rating = rating;
    }

    public double getAverageUploadSpeed() {
        return averageUploadSpeed;
    }

    protected void setAverageUploadSpeed(double averageUploadSpeed) {
        this.averageUploadSpeed = averageUploadSpeed;
    }

    public double getAverageDownloadSpeed() {
        return averageDownloadSpeed;
    }

    protected void setAverageDownloadSpeed(double averageDownloadSpeed) {
        this.averageDownloadSpeed = averageDownloadSpeed;
    }

    public double getLatitude() {
        return latitude;
    }

    protected void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    protected void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
     * both methods the same way.
     */
    protected WiFireHotspot(Parcel parcel) {
        ssid = parcel.readString();
        name = parcel.readString();
        rssi = parcel.readInt();
        rating = parcel.readDouble();
        averageUploadSpeed = parcel.readDouble();
        averageDownloadSpeed = parcel.readDouble();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        id = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(ssid);
        parcel.writeString(name);
        parcel.writeInt(rssi);
        parcel.writeDouble(rating);
        parcel.writeDouble(averageUploadSpeed);
        parcel.writeDouble(averageDownloadSpeed);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(id);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild objects from a Parcel.
     */
    public static final Creator<WiFireHotspot> CREATOR = new Creator<WiFireHotspot>() {
        @Override
        public WiFireHotspot createFromParcel(Parcel parcel) {
            return new WiFireHotspot(parcel);
        }

        @Override
        public WiFireHotspot[] newArray(int i) {
            return new WiFireHotspot[i];
        }
    };

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof  WiFireHotspot)) {
            return false;
        }

        // TODO: should be a unique ID. This is not necessarily unique
        String id1 = ssid + String.valueOf(latitude) + String.valueOf(longitude);
        String id2 =
                ((WiFireHotspot) object).ssid + String.valueOf(((WiFireHotspot) object).latitude) + String.valueOf(((WiFireHotspot) object).longitude);
        return id1.equals(id2);
    }

    @Override
    public int hashCode() {
        // Built from the same key as equals, so equal hotspots always have the same hash.
        return (ssid + String.valueOf(latitude) + String.valueOf(longitude)).hashCode();
    }
}
