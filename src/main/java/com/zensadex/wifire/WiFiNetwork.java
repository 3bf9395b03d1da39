/*
 * Describes a WiFi network as stored in Firebase and as written to an Android Parcel, and turns it
 * into a WifiConfiguration for connecting. The password is held in encrypted form.
 * encryptAndStorePassword and fetchPlaintextPassword convert it through CryptoUtil with a key held
 * by WiFireStore. Identity is the SSID plus the place ID, with tags compared only when both sides
 * have one, and hashCode uses the same key. Ratings are counts per star level under keys r1 to r5,
 * averaged by getAggregateRating, and Prime status uses the last probe result held by
 * WiFireReceiver.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.util.CryptoUtil;
import com.zensadex.wifire.util.DistanceComparator;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the WiFi network with details necessary for automatic connection.
 */

@IgnoreExtraProperties
public class WiFiNetwork implements Parcelable {

    private String ssid;
    private String password;
    private String type;
    private String placeID;
    private String placeName;
    private String geohash;
    private String bssid;
    private String tag;
    private String redirectUrl;
    private String owner;

    /**
     * Defaults to true; the Parcel constructor does not set it, so a copy read from a Parcel has
     * it true.
     */
    private boolean visibleToPartner = true;
    private long createdAt;
    /**
     * Latitude at index 0 and longitude at index 1; the no-argument constructor sets both to 0.0.
     */
    private List<Double> location = new ArrayList<>();
    /**
     * Two entries set to 0.0 by the no-argument constructor, which at first share one list with
     * location.
     */
    private List<Double> speed = new ArrayList<>();

    private boolean forceCaptive;

    /**
     * Maps "r1" to "r5" to the number of ratings at each star level; getAggregateRating reads the
     * level from the digits after the first character.
     */
    private HashMap<String, Double> ratingV2 = new HashMap<>();

    private boolean wani;
    private HashMap<String,String> waniObject;

    private long expiresOn;

    /**
     * Public network tag.
     */
    public static final String TAG_PUBLIC = "public";

    /**
     * Work network tag.
     */
    public static final String TAG_WORK = "work";

    /**
     * Home network tag.
     */
    public static final String TAG_HOME = "home";

    /**
     * Private network tag.
     */
    public static final String TAG_PRIVATE = "myNetwork";

    /**
     * Captive Portal network type.
     */
    public static final String TYPE_OPEN_CAPTIVE_PORTAL = "captive_portal";

    /**
     * Open WiFi network type.
     */
    public static final String TYPE_OPEN = "open";

    /**
     * Closed WiFi network type.
     */
    public static final String TYPE_SHARED_PASSWORD = "psk";


    /**
     * No-argument constructor required by Firebase.
     */
    protected WiFiNetwork() {
        // Firebase calls this before applying stored values, so the defaults set here remain only
        // for properties absent from the data.
        onCreate();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later value. onCreate does not run here, so createdAt comes only from
     * the parcel.
     */
    protected WiFiNetwork(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        type = in.readString();
        placeID = in.readString();
        geohash = in.readString();
        bssid = in.readString();
        redirectUrl = in.readString();
        placeName = in.readString();
        tag = in.readString();
        owner = in.readString();
        createdAt = in.readLong();
        // readList appends into the lists created by the field initializers, so they start empty
        // here.
        in.readList(location, List.class.getClassLoader());
        in.readList(speed, List.class.getClassLoader());
        // The five rating counts arrive as plain doubles in level order and rebuild the map with
        // all five keys present.
        ratingV2.put("r1", in.readDouble());
        ratingV2.put("r2", in.readDouble());
        ratingV2.put("r3", in.readDouble());
        ratingV2.put("r4", in.readDouble());
        ratingV2.put("r5", in.readDouble());
    }

    protected void onCreate() {
        List<Double> defaultCoordinates = new ArrayList<>();
        defaultCoordinates.add(0, 0.0);
        defaultCoordinates.add(1, 0.0);
        // The same list instance is given to both speed and location, so an in-place change to one
        // shows in the other until a setter replaces it.
        setSpeed(defaultCoordinates);
        setL(defaultCoordinates);
        setCreatedAt(System.currentTimeMillis());
        // On a freshly built object the map is the empty field initializer, so this fills r1 to r5
        // with 0.0.
        if (ratingV2 == null || !ratingV2.containsKey("r1")) {
            ratingV2 = new HashMap<>();
            ratingV2.put("r1", 0.0);
            ratingV2.put("r2", 0.0);
            ratingV2.put("r3", 0.0);
            ratingV2.put("r4", 0.0);
            ratingV2.put("r5", 0.0);
        }
    }

    /**
     * Gets the unique identifier of the WiFi network.
     *
     * @return the unique identifier of the WiFi network.
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Sets the unique identifier of the WiFi network.
     *
     * @param ssid the unique identifier of the WiFi network.
     */

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Gets the stored password of the WiFi network.
     *
     * @return the stored password of the WiFi network.
     */

    public String getPassword() {
        return password;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public boolean isVisibleToPartner() {
        return visibleToPartner;
    }

    public void setVisibleToPartner(boolean visibleToPartner) {
        this.visibleToPartner = visibleToPartner;
    }

    /**
     * Sets the stored WiFi password as it is.
     *
     * @param password the WiFi password to store.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the plain text password of the WiFi network by decrypting the stored password.
     *
     * @return the decrypted plain text password, or null if there is none or decryption fails
     */
    protected String fetchPlaintextPassword() {
        String decrypted = null;
        if (password != null) {
            // Try to decrypt
            CryptoUtil.CipherText cipherText = new CryptoUtil.CipherText(password);
            try {
                // Decrypts with the key in WiFireStore.cacheA; any encoding or security failure is
                // only printed, leaving null as the result.
                decrypted = CryptoUtil.decrypt(cipherText, WiFireStore.cacheA);
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
        return decrypted;
    }

    /**
     * Encrypts the password and sets it into the model object.
     * <p>
     * This method is for internal use only
     * </p>
     *
     * @param password the plain text of the WiFi password
     */
    protected void encryptAndStorePassword(String password) {
        // Blank or null input leaves the stored password unchanged; "  " trims to length 0 and is
        // skipped.
        if (password != null && password.trim().length() >= 1) {
            try {
                // The encrypted value is stored as the CipherText string form that
                // fetchPlaintextPassword parses back; on failure the previous value stays.
                this.password = CryptoUtil.encrypt(password, WiFireStore.cacheA).toString();
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the WiFi type.
     *
     * @return the type of the WiFi network.
     */

    public String getType() {
        return type;
    }

    /**
     * Sets the type of the WiFi network.
     *
     * @param type the type of the WiFi network.
     */

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the place ID associated with this WiFi network.
     *
     * @return The place ID
     */

    public String getPlaceID() {
        return placeID;
    }

    /**
     * Assigns the place ID to the WiFi network.
     *
     * @param placeID The string value of the place ID.
     */

    public void setPlaceID(String placeID) {
        this.placeID = placeID;
    }


    /**
     * Sorts the passed list by distance using Collections.sort with the legacy merge sort enabled.
     *
     * @param networks List of networks to be sorted
     * @return Sorted List of networks
     */

    static ArrayList<WiFiNetwork> sortByDistance(final Context context, ArrayList<WiFiNetwork> networks) {

        // Hands the context to DistanceComparator on every comparison before delegating to its
        // compare.
        final DistanceComparator comparator = new DistanceComparator() {
            @Override
            public int compare(WiFiNetwork lhs, WiFiNetwork rhs) {
                this.setContext(context);
                return super.compare(lhs, rhs);
            }
        };

        // Sets a process-wide system property before sorting, which every later reader of that
        // property in the process sees, not just this call.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // Sorts the given list in place; the returned list is the same object as the argument.
        Collections.sort(networks, comparator);

        return networks;
    }

    /**
     * Gets the coordinates of the WiFi.
     *
     * @return the location of the WiFi as latitude and longitude.
     */

    public List<Double> getL() {
        return location;
    }

    /**
     * Sets the coordinates of the WiFi network.
     *
     * @param location the latitude and longitude of the WiFi network.
     */
    public void setL(List<Double> location) {
        this.location = location;
    }

    public WifiConfiguration createWiFiConfiguration(Context context, String password) {
        // Passes null so the security type is worked out from the built configuration.
        return this.createWiFiConfiguration(context, password, null);
    }

    public WifiConfiguration createWiFiConfiguration(Context context, String password, String toConnectSecurityType) {
        WifiConfiguration newConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes, so Cafe becomes "Cafe".
        newConfig.SSID = String.format("\"%s\"", this.getSsid());
        newConfig.status = WifiConfiguration.Status.ENABLED;
        newConfig.networkId = WifiConnector.findNetworkId(this.getSsid(), context);

        if (toConnectSecurityType == null) {
            // Deriving the type from the new configuration is the fallback; a null result there
            // makes the method return null instead of a configuration.
            toConnectSecurityType = WifiConnector.getSecurityTypeOfConfig(newConfig);
        }

        // Priority 1 is set for every type, before the branch-specific settings.
        newConfig.priority = 1;
        if (toConnectSecurityType != null) {
            // Matches the exact strings "WPA", "WPA2", "WEP" and "EAP"; any other non-null value
            // is treated as an open network.
            switch (toConnectSecurityType) {
                case "WPA":
                case "WPA2":
                    newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    // for WPA Security
                    newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                    // for WPA Security
                    newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                    if (password != null) {
                        // The pre-shared key is quoted as a passphrase; with a null password the
                        // key is left unset.
                        newConfig.preSharedKey = "\"".concat(password).concat("\"");
                    }
                    // Only the WPA and open branches receive the manufacturer-specific additions.
                    newConfig = addManufacturerSpecificConfiguration(newConfig);
                    break;
                case "WEP":
                    newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    // for WEP Security
                    newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                    newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                    // also add the key to the configuration
                    if (password != null) {
                        // The quoted password goes into key slot 0, which wepTxKeyIndex then
                        // selects for transmitting.
                        newConfig.wepKeys[0] = "\"".concat(password).concat("\"");
                    }
                    newConfig.wepTxKeyIndex = 0;
                    break;
                case "EAP":
                    // Enterprise settings need API 18 or later; below that the method throws
                    // WiFireException instead of returning a configuration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // WPA-EAP for WPA2-EAP Enterprise network
                        newConfig.allowedKeyManagement.clear();
                        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                        newConfig.allowedGroupCiphers.clear();
                        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        newConfig.allowedPairwiseCiphers.clear();
                        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        newConfig.allowedProtocols.clear();
                        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        // Enterprise credentials come from WifiConnector.createEnterpriseConfig.
                        newConfig.enterpriseConfig = WifiConnector.createEnterpriseConfig();
                    } else {
                        throw new WiFireException("EAP networks only supported on API level >= 18");
                    }
                    break;
                default:
                    // open network
                    newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    // No authentication algorithms are allowed for an open network, unlike the WEP
                    // branch, which allows OPEN and SHARED.
                    newConfig.allowedAuthAlgorithms.clear();

                    newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    // defaults add OPEN (with every GroupCipher)
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    newConfig = addManufacturerSpecificConfiguration(newConfig);
                    break;
            }
        } else {
            // A type that is still unknown yields null, which callers must handle.
            newConfig = null;
        }
        return newConfig;
    }

    private WifiConfiguration addManufacturerSpecificConfiguration(WifiConfiguration inputConfig) {
        WifiConfiguration config = inputConfig;
        // Manufacturer names are compared in lower case; only "xiaomi" matches, and every other
        // device gets the configuration back unchanged.
        switch (Build.MANUFACTURER.toLowerCase()) {
            case "xiaomi": {
                // Sets extra bit positions by raw index on the same configuration object that was
                // passed in.
                config.allowedGroupCiphers.set(4);
                config.allowedPairwiseCiphers.set(3);
                config.allowedProtocols.set(2);
                break;
            }
        }
        return config;
    }

    public String getG() {
        return geohash;
    }

    public void setG(String geohash) {
        this.geohash = geohash;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public List<Double> getSpeed() {
        return speed;
    }

    public void setSpeed(List<Double> speed) {
        this.speed = speed;
    }

    public HashMap<String, Double> getRatingV2() {
        return ratingV2;
    }

    public void setRatingV2(HashMap<String, Double> ratingV2) {
        this.ratingV2 = ratingV2;
    }

    /**
     * Returns 0.0 when there are no ratings; otherwise returns the count-weighted mean star level
     * for keys r1 to r5.
     */
    public double getAggregateRating() {

        double aggregation = 0;

        // A null or empty map gives 0.0.
        if (ratingV2 == null || ratingV2.size() < 1) {
            return aggregation;
        }

        long tempAgg = 0; // store weighted average
        long reviewCount = 0; // number of reviews

        for (Map.Entry<String,Double> entry : ratingV2.entrySet()) {
            double numReviews = entry.getValue();
            // The level is the key without its first character, so "r4" gives 4; a key with a
            // non-numeric tail makes parseInt throw.
            int rating = Integer.parseInt(entry.getKey().substring(1));
            // Zero or negative counts are skipped, so they add nothing to either total.
            if (numReviews > 0) {
                reviewCount += numReviews;
                // Both sums use compound assignment into long, so each double result is narrowed
                // to a whole number.
                tempAgg += (numReviews * (double) rating);
            }
        }

        // Weighted mean of levels: r5=2 and r4=1 give (10+4)/3, about 4.67. With no positive
        // counts the divisor becomes 1 and the result is 0.
        aggregation = (double) tempAgg / (reviewCount == 0 ? 1 : reviewCount);

        return aggregation;
    }

    public boolean isForceCaptive() {
        return forceCaptive;
    }

    public void setForceCaptive(boolean forceCaptive) {
        this.forceCaptive = forceCaptive;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(long expiresOn) {
        this.expiresOn = expiresOn;
    }

    /**
     * Android finds this static field by name to rebuild objects from a Parcel, through the Parcel
     * constructor that mirrors writeToParcel.
     */
    public final static Parcelable.Creator<WiFiNetwork> CREATOR = new Creator<WiFiNetwork>() {


        @SuppressWarnings({
                "unchecked"
        })
        public WiFiNetwork createFromParcel(Parcel in) {
            return new WiFiNetwork(in);
        }

        public WiFiNetwork[] newArray(int size) {
            // Allocates an empty array for Parcelable array reads; its elements start as null.
            return (new WiFiNetwork[size]);
        }

    };

    @Override
    public int hashCode() {
        // The hash is built from the key equals compares, ssid and placeID, e.g. "Cafeno_place_id".
        return (getSsid() + (placeID == null ? "no_place_id" : placeID)).hashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean rv;
        // Anything that is not a WiFiNetwork, including null, is unequal.
        if (object == null || !(object instanceof WiFiNetwork)) {
            rv = false;
        } else {
            WiFiNetwork other = (WiFiNetwork) object;

            // generateUniqueKey fills in a null placeID on both objects as a side effect, so
            // comparing changes their state.
            boolean sameKey = (generateUniqueKey().equals(other.generateUniqueKey()));
            // Tags decide only when both are set; if either is null the tags count as matching, so
            // equal keys alone make the objects equal.
            boolean tagsMatch = (!(other.getTag() == null) && !(getTag() == null)) ? getTag().equals(other.getTag()) : true;

            rv = sameKey && tagsMatch;
        }
        return rv;
    }

    public String generateUniqueKey() {
        // A null place ID is replaced by "no_place_id" and stored in the field, so getPlaceID and
        // the parcel return that text afterwards.
        if (placeID == null) {
            placeID = "no_place_id";
        }
        return getSsid() + placeID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order, field by field.
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(type);
        dest.writeString(placeID);
        dest.writeString(geohash);
        dest.writeString(bssid);
        dest.writeString(redirectUrl);
        dest.writeString(placeName);
        dest.writeString(tag);
        dest.writeString(owner);
        dest.writeLong(createdAt);
        dest.writeList(location);
        dest.writeList(speed);
        // A missing level is written as 0, so the reader always gets five doubles.
        dest.writeDouble(ratingV2.containsKey("r1") ? ratingV2.get("r1") : 0);
        dest.writeDouble(ratingV2.containsKey("r2") ? ratingV2.get("r2") : 0);
        dest.writeDouble(ratingV2.containsKey("r3") ? ratingV2.get("r3") : 0);
        dest.writeDouble(ratingV2.containsKey("r4") ? ratingV2.get("r4") : 0);
        dest.writeDouble(ratingV2.containsKey("r5") ? ratingV2.get("r5") : 0);
    }

    /**
     * The listener's redirect URL is passed only when its SSID equals this network's SSID;
     * otherwise null is passed.
     */
    public boolean isPrime() {
        // Stays null unless the last probe was taken on this same SSID.
        String prime = null;
        if (WiFireReceiver.lastProbeResult != null && WiFireReceiver.lastProbeResult.getSsid().equals(ssid))
            prime = WiFireReceiver.lastProbeResult.getRedirectUrl();
        // With no matching probe, isPrimeNetwork decides from the SSID alone with a null redirect
        // URL.
        return AutoLoginManager.isPrimeNetwork(ssid, prime);
    }

    public boolean isWani() {
        return wani;
    }

    public void setWani(boolean wani) {
        this.wani = wani;
    }

    /**
     * Extra WANI data; no constructor sets it, so it is null until a setter or Firebase fills it.
     */
    public HashMap<String, String> getWaniObject() {
        return waniObject;
    }

    public void setWaniObject(HashMap<String, String> waniObject) {
        this.waniObject = waniObject;
    }
}
