/*
 * Keeps the device user's identity and RADIUS credentials. Contact details live in the
 * "user_details" SharedPreferences. registerUser writes them, derives a uid from an MD5 of country
 * code plus phone number, and pushes profile and device data under that uid in Firebase Realtime
 * Database. RADIUS passwords are read from radiusUsers under a username built from the same phone
 * details; results land in the static cachedPassword and go to the one RadiusPasswordListener
 * registered most recently. Prime status and the RADIUS user id are copied into preferences so
 * isPrimeUser and generateLoginCredentials read them without a database call.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.interfaces.RadiusPasswordListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class UserSession {

    /**
     * Null until a password fetch delivers a value; registerUser resets it to null.
     */
    private static String cachedPassword = null;
    /**
     * -1 means not loaded in this process; getRadiusUserId treats any value below 1 as unset.
     */
    private static long radiusUserId = -1;
    /**
     * Single slot: requestPasswordReset and fetchRadiusPassword each replace the previous
     * listener, so only the latest caller is notified.
     */
    private static RadiusPasswordListener passwordListener = null;
    /**
     * Shared by the one-shot fetch and the continuous watch; a missing value or one that is not a
     * String ends up as null, which is still cached and passed on.
     */
    private static ValueEventListener passwordFetchListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String password = null;
            if (dataSnapshot != null) {
                try {
                    password = (String) dataSnapshot.getValue();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            cachePasswordAndNotify(password);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            cachePasswordAndNotify(null);
        }
    };

    /**
     * Throws USER_NOT_SET before looking at the cache, so details must be registered first;
     * returns null when no password has been fetched yet.
     */
    static String getCachedPassword(Context context) {
        if (!hasUserDetails(context)) {
            throw new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET);
        }

        if (cachedPassword != null) {
            return cachedPassword;
        }

        return null;
    }

    static String getWifireUsername(Context context) {
        if (!hasUserDetails(context)) {
            throw new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET);
        }
        SharedPreferences preferences = getUserPreferences(context);
        String mobile = preferences.getString("phoneNumber", null);
        String countryCode = preferences.getString("countryCode", null);
        if (countryCode != null && countryCode.contains("+")) {
            countryCode = countryCode.replace("+", "");
        }
        // Example: countryCode "+1" and phone "5550100" give "15550100@wifire", because the plus
        // was stripped above.
        String username = String.format("%1$s%2$s@wifire", countryCode, mobile);
        return username;
    }

    private static SharedPreferences getUserPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("user_details", 0);
    }

    static boolean hasUserDetails(Context context) {
        SharedPreferences prefs = getUserPreferences(context);
        String mobile = prefs.getString("phoneNumber", null);
        String countryCode = prefs.getString("countryCode", null);
        // Only phone and country code are required; display name and email are not checked.
        return (mobile != null && countryCode != null);
    }

    /**
     * With a network, a successful read caches the password and then starts the connection, while
     * a failure reports WIFI_COULD_NOT_FETCH_EAP_PASSWORD; with null, the result is only cached
     * and passed to the listener.
     */
    static void fetchEnterprisePassword(Context context, @Nullable final WiFiNetwork network) {
        // getWifireUsername throws WiFireException here if no user details are stored, before any
        // listener is attached.
        WiFireStore.rootRef.child("radiusUsers").child(getWifireUsername(context)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String password = null;
                    try {
                        password = (String) dataSnapshot.getValue();
                    } catch (Exception e) {
                        // When network is null the cast failure falls through, and the still-null
                        // password is cached below.
                        if (network != null) {
                            cachePasswordAndNotify(null);
                            WifiConnector.reportFailure("Unable to fetch enterprise password", ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                            return;
                        }
                    }
                    cachePasswordAndNotify(password);
                    if (network != null) {
                        WifiConnector.startConnection(network, WiFire.getContext());
                    }
                } else {
                    if (network != null) {
                        cachePasswordAndNotify(null);
                        WifiConnector.reportFailure("Unable to fetch enterprise password", ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                cachePasswordAndNotify(null);
                if (network != null) {
                    WifiConnector.reportFailure("Unable to fetch enterprise password", ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                }
            }
        });
    }

    static void requestPasswordReset(Context context, RadiusPasswordListener radiusPasswordListener) {
        passwordListener = radiusPasswordListener;
        // push() creates a child with a unique key, so each reset request gets its own node.
        final DatabaseReference requestRef = WiFireStore.rootRef.child("requests")
                .child("radiusPasswordResets").push();
        Map<String, Object> pwdRequest = new HashMap<>();
        pwdRequest.put("username", getWifireUsername(context));
        pwdRequest.put("timestamp", System.currentTimeMillis());
        requestRef.setValue(pwdRequest);
        // Any non-null status deletes the request node; only "done" detaches this listener, and
        // any other status notifies the listener with null.
        requestRef.child("status").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String status = (String) dataSnapshot.getValue();
                    if (status != null) {
                        if (status.equals("done")) {
                            requestRef.child("status").removeEventListener(this);
                        } else {
                            notifyPasswordListener(null);
                        }
                        requestRef.removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                notifyPasswordListener(null);
            }
        });
    }

    private static String getUid(Context context) {
        return getUserPreferences(context).getString("uid", null);
    }

    /**
     * Does nothing until registerUser has stored a uid. Locale and time zone are read on the
     * calling thread. The advertising id is fetched in doInBackground because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread.
     */
    static void updateDeviceInfo(final Context context) {
        final String uid = getUid(context);
        if (uid != null) {
            final String locale = context.getResources().getConfiguration().locale.toString();
            final String timeZone = TimeZone.getDefault().getID();
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    return fetchAdvertisingId();
                }

                @Override
                protected void onPostExecute(String advertisingId) {
                    onAdvertisingIdFetched(advertisingId);
                }

                protected String fetchAdvertisingId() {
                    return getAdvertisingId(WiFire.getContext());
                }

                protected void onAdvertisingIdFetched(String advertisingId) {
                    Map<String, Object> userData = new HashMap<>();
                    userData.put("lastOpened", System.currentTimeMillis());
                    userData.put("sdkVersion", "1.1.8.13-SNAPSHOT");
                    userData.put("deviceType", "android");
                    userData.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    userData.put("locale", locale);
                    userData.put("timeZone", timeZone);
                    userData.put("googleAdvertisementId", advertisingId);
                    uploadUserData(uid, userData);
                    // Prime status is re-read each time device info is uploaded.
                    updatePrimeStatus(context, uid);
                }

            }.execute();
        }
    }

    private static void cachePasswordAndNotify(String password) {
        // Caching first means a listener that calls getCachedPassword inside its callback sees the
        // new value.
        cachedPassword = password;
        notifyPasswordListener(password);
    }

    static void registerUser(final Context context, final String displayName, String countryCode,
                             final String phoneNumber, final String email) {
        final SharedPreferences preferences = context.getSharedPreferences("user_details", 0);
        String finalCountryCode = countryCode;
        // countryCode must not be null. A missing plus is added, so "1" becomes "+1" and "+1"
        // stays as it is.
        if (!finalCountryCode.contains("+")) {
            finalCountryCode = "+" + finalCountryCode;
        }
        final String countryCodeWithPlus = finalCountryCode;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("displayName", displayName);
        editor.putString("countryCode", finalCountryCode);
        editor.putString("phoneNumber", phoneNumber);
        editor.putString("email", email);
        editor.apply();
        // Clears the old value, so getCachedPassword returns null until a password is fetched for
        // the new details.
        cachedPassword = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    // Hashes the plus-prefixed country code and phone, e.g. "+15550100", encoded
                    // in the platform default charset.
                    md.update((countryCodeWithPlus + phoneNumber).getBytes());
                    byte[] digest = md.digest();
                    StringBuilder sb = new StringBuilder();
                    for (byte value : digest) {
                        // Adding 0x100 and dropping the first character forces two lowercase hex
                        // digits per byte, e.g. 0x0A gives "10a" and then "0a".
                        sb.append(Integer.toString((value & 0xff) + 0x100, 16).substring(1));
                    }
                    // The uid is "phone:" followed by 32 hex characters.
                    final String uid = "phone:" + sb.toString();
                    Map<String, Object> userData = new HashMap<>();
                    userData.put("email", email);
                    userData.put("countryCode", countryCodeWithPlus);
                    userData.put("phoneNumber", phoneNumber);
                    userData.put("displayName", displayName);
                    userData.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    uploadUserData(uid, userData);
                    // The uid must be stored before updateDeviceInfo, which reads it back from
                    // preferences. apply() updates the in-memory preferences at once.
                    preferences.edit().putString("uid", uid).apply();
                    updateDeviceInfo(context);
                    updatePrimeStatus(context, uid);
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            return fetchAdvertisingId();
                        }

                        @Override
                        protected void onPostExecute(String advertisingId) {
                            onAdvertisingIdFetched(advertisingId);
                        }

                        protected String fetchAdvertisingId() {
                            return getAdvertisingId(context);
                        }

                        protected void onAdvertisingIdFetched(String advertisingId) {
                            if (uid != null && advertisingId != null) {
                                Map<String, Object> userData = new HashMap<>();
                                userData.put("googleAdvertisementId", advertisingId);
                                uploadUserData(uid, userData);
                            }
                            // Starts the continuous password watch only after the advertising id
                            // step has finished.
                            watchRadiusPassword(context);
                        }
                    }.execute();

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }).run();
    }

    private static void updatePrimeStatus(final Context context, final String uid) {
        WiFireStore.usersRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // createdAt is written only when absent, so the first registration time is
                    // kept.
                    if (!dataSnapshot.hasChild("createdAt")) {
                        Map<String, Object> userData = new HashMap<>();
                        userData.put("createdAt", System.currentTimeMillis());
                        uploadUserData(uid, userData);
                    }
                    SharedPreferences preferences = getUserPreferences(context);
                    boolean isPrimeActive = false;
                    if (dataSnapshot.hasChild("prime")) {
                        // keepSynced keeps the local copy of the prime node refreshed.
                        dataSnapshot.child("prime").getRef().keepSynced(true);
                        Map<String, Object> primeValue = (Map<String, Object>) dataSnapshot.child("prime").getValue();
                        if (primeValue != null && primeValue.size() > 0) {
                            if (primeValue.containsKey("active")) {
                                isPrimeActive = (Boolean) primeValue.get("active");
                                if (primeValue.containsKey("expiresOn")) {
                                    Long expiresOn = (Long) primeValue.get("expiresOn");
                                    // An expiry already in the past overrides "active": true, e.g.
                                    // an expiresOn earlier than now stores false.
                                    if (expiresOn < System.currentTimeMillis()) {
                                        isPrimeActive = false;
                                    }
                                }
                            }
                        }
                    }
                    // A user with no prime node, or with an empty one, is stored as not prime.
                    preferences.edit().putBoolean("prime_user_active", isPrimeActive).apply();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.getMessage();
            }
        });
    }

    static String getStoredUid(Context context) {
        // Same lookup as getUid; null until registerUser has run.
        return getUserPreferences(context).getString("uid", null);
    }

    /**
     * Performs a single read; the listener is invoked once with the password or null.
     */
    static void fetchRadiusPassword(Context context, RadiusPasswordListener radiusPasswordListener) {
        passwordListener = radiusPasswordListener;
        try {
            WiFireStore.rootRef.child("radiusUsers").child(getWifireUsername(context))
                    .addListenerForSingleValueEvent(passwordFetchListener);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    private static void notifyPasswordListener(String password) {
        if (passwordListener != null) {
            passwordListener.onPasswordFetched(password);
        }
    }

    /**
     * Unlike fetchRadiusPassword, this listener fires on every change, re-caching the password and
     * notifying the current listener each time.
     */
    static void watchRadiusPassword(Context context) {
        DatabaseReference radiusRef = WiFireStore.rootRef.child("radiusUsers")
                .child(getWifireUsername(context));
        radiusRef.keepSynced(true);
        try {
            radiusRef.addValueEventListener(passwordFetchListener);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    static void loadRadiusUserId(final Context context) {
        String uid = getUid(context);
        if (uid != null) {
            DatabaseReference radiusIdRef = WiFireStore.usersRef.child(uid).child("radiusUserId");
            radiusIdRef.keepSynced(true);
            try {
                radiusIdRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            try {
                                // A missing value or one that is not a Long is caught, leaving
                                // both the field and the stored value unchanged.
                                radiusUserId = (Long) dataSnapshot.getValue();
                                getUserPreferences(context).edit()
                                        .putLong("radius_user_id", radiusUserId).apply();
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        databaseError.getMessage();
                    }
                });
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
        }
    }

    private static long getRadiusUserId(Context context) {
        // Covers the initial -1 and a 0 read earlier; the fallback is 0 when nothing was ever
        // stored.
        if (radiusUserId < 1) {
            radiusUserId = getUserPreferences(context).getLong("radius_user_id", 0);
        }
        return radiusUserId;
    }

    private static void uploadUserData(String uid, Map<String, Object> userData) {
        if (uid != null) {
            // updateChildren changes only the given keys and leaves other fields of the user node
            // untouched.
            WiFireStore.usersRef.child(uid).updateChildren(userData);
        }
    }

    /**
     * Example: rid 42, try count 3 and "+1" plus "5550100" give
     * "wifire/42-3!!wifireapp!15550100@wifire". The stored count then becomes 4, so each call
     * produces a different string.
     */
    static String generateLoginCredentials(Context context) {
        String rid = String.valueOf(getRadiusUserId(context));
        SharedPreferences preferences = getUserPreferences(context);
        String phoneNumber = preferences.getString("phoneNumber", "");
        String countryCode = preferences.getString("countryCode", "");
        String username = countryCode + phoneNumber;
        // The plus is removed after concatenation, so a plus anywhere in either stored value is
        // stripped.
        if (username.contains("+")) {
            username = username.replace("+", "");
        }
        int tryCount = preferences.getInt("wispr_login_try_count", 0);
        String credentials = String.format("wifire/%1$s-%2$s!!wifireapp!%3$s@wifire", rid, tryCount, username);
        preferences.edit().putInt("wispr_login_try_count", ++tryCount).apply();
        return credentials;
    }

    private static String getAdvertisingId(Context context) {
        String advertisingId = null;
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = idInfo.getId();
        } catch (Exception e) {
            WiFireLogger.warning("Failed to fetch Advertisement ID");
        }
        return advertisingId;
    }

    static boolean isPrimeUser(Context context) {
        // False until updatePrimeStatus has stored a value.
        return getUserPreferences(context).getBoolean("prime_user_active", false);
    }
}
