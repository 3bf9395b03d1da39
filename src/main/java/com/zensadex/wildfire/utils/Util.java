package com.zensadex.wildfire.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireHelper;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.AutoLoginListener;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wifire.util.WiFireUtils;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.CaptiveHelper;
import com.zensadex.wildfire.GenericLoginActivity;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.dialogFragments.BeaconstacDialog;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.views.WiFireView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the app. The user's state lives in the "login" preferences; helpers without a
 * Context argument use App.mContext.
 */
public class Util {

    /**
     * Country codes offered on the number page, as "code,name". The names are the entries of the
     * country selector (R.array.country_names).
     */
    public static final String[] COUNTRY_CODE_RESOURCE_LIST = new String[]{
            "91,India",
            "1,United States",
            "44,United Kingdom",
            "65,Singapore",
            "971,United Arab Emirates",
            "61,Australia",
            "1,Canada"
    };

    /**
     * Keyed "+code"; the value is shown before the phone number.
     */
    public static final Map<String, String> countryFlags = new HashMap<String, String>() {{
        put("+91", "\uD83C\uDDEE\uD83C\uDDF3 +91");
        put("+1", "\uD83C\uDDFA\uD83C\uDDF8 +1");
        put("+44", "\uD83C\uDDEC\uD83C\uDDE7 +44");
        put("+65", "\uD83C\uDDF8\uD83C\uDDEC +65");
        put("+971", "\uD83C\uDDE6\uD83C\uDDEA +971");
        put("+61", "\uD83C\uDDE6\uD83C\uDDFA +61");
    }};

    //region User state

    private static SharedPreferences getLoginPrefs(Context context) {
        return context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /**
     * The uid stored at login, or null when nobody is logged in.
     */
    public static String getUserId() {
        return getLoginPrefs(App.mContext).getString("uid", null);
    }

    /**
     * The same test as MainActivity's login gate: a signed-in user whose uid comes from a verified
     * number ("phone:...") and who has that number stored.
     */
    public static boolean isUserLoggedIn() {
        SharedPreferences sp = getLoginPrefs(App.mContext);
        String uid = sp.getString("uid", null);
        return App.mAuth != null && App.mAuth.getCurrentUser() != null
                && uid != null && uid.startsWith("phone:")
                && sp.getString("phone_number", null) != null;
    }

    /**
     * True when a phone number is stored, a provisional one included.
     */
    public static boolean isPhoneNumberAdded(Context context) {
        SharedPreferences sp = getLoginPrefs(context);
        return sp.getString("phone_number", null) != null || sp.getString("phone_number_temp", null) != null;
    }

    /**
     * Hands the user of the "login" preferences to the WiFire SDK. WiFire.setUserDetails stores its
     * first argument as the display name and its tag as the country code. Returns false when no
     * number is stored or the SDK refuses the details (e.g. a blank name).
     */
    public static boolean setSdkUser(Context context) {
        SharedPreferences sp = getLoginPrefs(context);
        String countryCode = sp.getString("country_code", null);
        if (countryCode == null) {
            countryCode = sp.getString("country_code_temp", null);
        }
        String phoneNumber = sp.getString("phone_number", null);
        if (phoneNumber == null) {
            phoneNumber = sp.getString("phone_number_temp", null);
        }
        String name = (sp.getString("first_name", "") + " " + sp.getString("last_name", "")).trim();
        String email = sp.getString("email", null);

        if (countryCode == null || phoneNumber == null) {
            return false;
        }

        try {
            WiFire.getInstance().setUserDetails(name, phoneNumber, email, countryCode);
            return true;
        } catch (WiFireException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Default preference "show_hotspot_notifications", on unless the user turned it off.
     */
    public static boolean isNotificationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(App.mContext).getBoolean("show_hotspot_notifications", true);
    }

    //endregion

    //region Login and logout

    /**
     * Opens the login screen for request 901, with a message to show there.
     */
    public static void startLogin(Activity activity, @Nullable String snackBarMessage) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("snackBarMessage", snackBarMessage);
        activity.startActivityForResult(intent, 901);
    }

    /**
     * Signs out, forgets the stored user and goes back to the login screen with the message.
     */
    public static void logout(Activity activity, String message) {
        App.mAuth.signOut();
        getLoginPrefs(activity).edit().clear().apply();
        startLogin(activity, message);
    }

    //endregion

    //region Screens started from several places

    /**
     * Opens the add network screen, public or private, with an optional message.
     */
    public static void startAddNetworkFlow(boolean isPublic, Context context, @Nullable String message) {
        Intent intent = new Intent(context, HostActivity.class);
        intent.putExtra("fragment", HostActivity.FRAGMENT_ADD_NETWORK);
        intent.putExtra("publicNetwork", isPublic);
        intent.putExtra("message", message);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the login to the captive portal of the current network. The captive scripts fill in
     * the user's number and read the code sent by SMS, so without either HostActivity first gathers
     * them and returns 39 to request 29. Otherwise the SDK's automatic login is tried; where the SDK
     * refuses to start it, the app's own login page opens instead.
     *
     * @return false when the login could not be started now
     */
    public static boolean startCaptiveLogin(final Activity activity) {
        if (activity == null || !isWiFiConnected()) {
            return false;
        }

        if (!isPhoneNumberAdded(activity) || !PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_SMS)) {
            activity.startActivityForResult(new Intent(activity, HostActivity.class)
                    .putExtra("performingCaptive", true), 29);
            return false;
        }

        try {
            WiFireMaster.startAutomaticLogin(activity, AutoLoginListener.LoginType.GENERIC, WiFiUtils.getHotspot(), new AutoLoginListener() {
                boolean loginStarted = false;

                @Override
                public void onLoginStarted(boolean started, LoginType loginType) {
                    loginStarted = true;
                }

                @Override
                public void onLoginComplete(WiFireException exception, LoginType loginType, HashMap<String, Object> success) {
                    if (!loginStarted) {
                        startGenericLogin(activity);
                    } else if (loginType != LoginType.GENERIC) {
                        // The generic login reports to the activity's onActivityResult instead.
                        if (exception == null) {
                            snackBar("Login successful", activity, null);
                            App.checkNetworkState();
                        } else {
                            snackBar(exception.getMessage(), activity, null);
                        }
                    }
                }
            });
        } catch (WiFireException e) {
            startGenericLogin(activity);
        }
        return true;
    }

    private static void startGenericLogin(Activity activity) {
        activity.startActivity(new Intent(activity, GenericLoginActivity.class));
    }

    /**
     * Logs in to a prime network in the background and announces the connection.
     */
    public static void startPrimeLoginInBackground(final Context context, final String ssid) {
        WiFireView.primeLoginInProgress = true;
        WiFireMaster.primeLogin(context, new OnCompletionListener() {
            @Override
            public void onComplete(WiFireException e) {
                WiFireView.primeLoginInProgress = false;
                if (e == null) {
                    NotificationUtils.createPrimeNotification(context, ssid);
                    App.checkNetworkState();
                }
            }
        });
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the app's store page, in the store app when there is one.
     */
    public static void goToPlayStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    //endregion

    //region Location

    /**
     * The app's current location (which may come from GeoIP), else the SDK's best fix; null when
     * there is neither.
     */
    public static Location getLocation(Context context) {
        if (LocationProvider.mCurrentLocation != null) {
            return LocationProvider.mCurrentLocation;
        }
        return WiFireUtils.getBestLocation(context);
    }

    public static boolean isLocationEnabled() {
        return WiFireUtils.isLocationEnabled(App.mContext);
    }

    /**
     * Metres from the current location, or -1 when there is no location.
     */
    public static double distance(double lat, double lng) {
        Location location = getLocation(App.mContext);
        if (location == null) {
            return -1;
        }
        return WiFireUtils.distanceBetweenPoints(location.getLatitude(), location.getLongitude(), lat, lng);
    }

    /**
     * Metres between two points.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return WiFireUtils.distanceBetweenPoints(lat1, lng1, lat2, lng2);
    }

    /**
     * [lat, lng] in the form HotSpot.setL stores.
     */
    public static List<Double> getFirebaseList(Double[] latLng) {
        return WiFireUtils.toList(latLng);
    }

    public static LatLng getLatLng(HotSpot hotSpot) {
        List<Double> l = hotSpot.getL();
        return new LatLng(l.get(0), l.get(1));
    }

    //endregion

    //region Network state

    public static boolean isWiFiConnected() {
        return WiFireHelper.isWiFiConnected(App.mContext);
    }

    public static boolean is3GConnected() {
        return WiFireUtils.isMobileDataConnected(App.mContext);
    }

    public static boolean isInternetConnected() {
        return WiFireUtils.isNetworkConnected(App.mContext);
    }

    public static boolean isLowRamDevice(Context context) {
        return WiFireUtils.isLowEndDevice(context);
    }

    /**
     * The stored hotspot for an SSID: one in range first, else the cached one.
     */
    public static HotSpot getHotSpotIfKnown(Context context, String ssid) {
        HotSpot hotSpot = App.hotSpotMap.get(ssid);
        if (hotSpot == null) {
            hotSpot = HotspotCache.getInstance(context).getHotspot(ssid);
        }
        return hotSpot;
    }

    /**
     * True when the hotspot in range was added from the provider list rather than by a user.
     */
    public static boolean isPreSeeded(String ssid) {
        HotSpot hotSpot = App.hotSpotMap.get(ssid);
        return hotSpot != null && "pre_seeded".equals(hotSpot.getPlaceID());
    }

    /**
     * True when a captive provider script matches the SSID.
     */
    public static boolean hasProviderForSSID(String ssid) {
        return ssid != null && CaptiveHelper.getProvider(ssid, "") != null;
    }

    //endregion

    //region Messages and dialogs

    /**
     * Shows a snackbar on the view, or on the activity's content when the view is null.
     */
    public static void snackBar(String message, Activity activity, @Nullable View view) {
        if (view == null) {
            if (activity == null) {
                return;
            }
            view = activity.findViewById(android.R.id.content);
        }
        if (view != null && message != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }

    public static void toast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True while the dialog fragment with the tag is added and showing.
     */
    public static boolean dialogFragmentVisible(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            return dialogFragment.isAdded() && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing();
        }
        return false;
    }

    /**
     * Opens an offer card with its photos.
     */
    public static void showPopupDialog(String placeName, FragmentManager fragmentManager, String title, String description,
                                       ArrayList<String> photoArray, String okLabel, String okAction) {
        Bundle parameters = new Bundle();
        parameters.putString("dialogType", "page_card");
        parameters.putString("placeName", placeName);
        parameters.putString("title", title);
        parameters.putString("text", description);
        parameters.putStringArrayList("url", photoArray);
        parameters.putString("ok_label", okLabel);
        parameters.putString("ok_action", okAction);
        BeaconstacDialog.newInstance(parameters).show(fragmentManager, "page_card");
    }

    /**
     * Opens an offer card with a YouTube video.
     */
    public static void showYoutubePopup(String placeName, FragmentManager fragmentManager, String title, String youtubeId,
                                        String okLabel, String okAction) {
        Bundle parameters = new Bundle();
        parameters.putString("dialogType", "youtube_card");
        parameters.putString("placeName", placeName);
        parameters.putString("title", title);
        parameters.putString("url", youtubeId);
        parameters.putString("ok_label", okLabel);
        parameters.putString("ok_action", okAction);
        BeaconstacDialog.newInstance(parameters).show(fragmentManager, "youtube_card");
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        if (activity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //endregion

    //region Formatting

    /**
     * The SSID without the quotes WifiInfo and WifiConfiguration put round it.
     */
    public static String formatSsidText(String ssid) {
        if (ssid != null && ssid.contains("\"")) {
            ssid = ssid.replaceAll("\"", "");
        }
        return ssid;
    }

    /**
     * Keeps letters and digits only, so the text can be a file name.
     */
    public static String removeSpecialCharacters(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * The video id of a YouTube link; text that is no link is taken as the id itself.
     */
    public static String extractYTId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/)([A-Za-z0-9_-]{11})").matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return url;
    }

    /**
     * A speed given in bytes per second, in bits: "12.3 Mbps" or "850 Kbps".
     */
    public static String rateToString(double bytesPerSecond) {
        double bitsPerSecond = bytesPerSecond * 8;
        if (bitsPerSecond >= 1000 * 1000) {
            return String.format(Locale.US, "%.1f Mbps", bitsPerSecond / (1000 * 1000));
        }
        return String.format(Locale.US, "%.0f Kbps", bitsPerSecond / 1000);
    }

    /**
     * "350 m" below a kilometre, else "1.2 km".
     */
    public static String getFormattedDistanceText(double metres) {
        if (metres < 1000) {
            return String.format(Locale.US, "%d m", Math.round(metres));
        }
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }

    public static int dpToPixel(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getAppVersion() {
        return WiFireUtils.getAppVersionName(App.mContext);
    }

    public static int getAppVersionCode() {
        int versionCode = -1;
        try {
            versionCode = App.mContext.getPackageManager().getPackageInfo(App.mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //endregion

    /**
     * Saves the page as a web archive under the app's files, e.g. "captive_pages/MyCafe.mht".
     */
    public static void saveCaptivePage(WebView webView, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        File folder = new File(webView.getContext().getFilesDir(), "captive_pages");
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        webView.saveWebArchive(new File(folder, fileName + ".mht").getAbsolutePath());
    }
}
