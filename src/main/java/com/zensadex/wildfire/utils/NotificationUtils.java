/*
 * Builds, posts and cancels the app's status-bar notifications. Most builders create an Intent for
 * MainActivity with a "wasStartedFromWiFireNotificationClick" extra that names the source. They
 * wrap it in a PendingIntent and post it under a fixed ID, so a new notification of a kind
 * replaces the earlier one, and the matching cancel method removes it by the same ID. Hotspot
 * connection notifications use ID 655. They record their SSID as "last_notification_ssid" in the
 * "notification_data" preferences, which HotspotMappingTask reads when deciding whether to cancel
 * 655. Badge and shared-network-expiry events send a local broadcast while MainActivity is in the
 * foreground, and otherwise fall back to a generic notification.
 */
package com.zensadex.wildfire.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.BadgeItem;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.receivers.CancelNotification;

public class NotificationUtils {

    public static void createConnectionNotification(Context context, String ssid, HotSpot hotSpot, boolean checkIfPrime) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("CONNECT_TO_NETWORK");
        intent.putExtra("wasStartedFromWiFireNotificationClick", "connect");
        intent.putExtra("ssid", ssid);
        intent.putExtra("hotSpot", hotSpot);
        // The request code is the current time in milliseconds cast to int, which keeps only the
        // low 32 bits. Each call therefore usually gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;

        // The event is tracked before the Wi-Fi check, so it is counted even when nothing is
        // posted.
        AnalyticsHelper.trackEvent("Notifications", "Connect to free wifi displayed", ssid);

        if(checkIfPrime){
            // user can connect to prime network
            String title = "WiFire PRIME network detected";
            String subTitle = "Click to connect to " + ssid;

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.wifire_prime_logo_big);

            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setSmallIcon(R.drawable.wifire_prime_logo)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

        }else{
            String title, subTitle;
            // A null SSID only changes the text in the non-prime branch; the prime branch always
            // puts the SSID in its subtitle.
            if (ssid == null) {
                title = "Free hotspots nearby";
                subTitle = "WiFire";
            }
            else {
                title = "WiFire has found public WiFi";
                subTitle = "Connect to " + ssid + "?";
            }

            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setSmallIcon(R.drawable.wifire_flame_icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }



        SharedPreferences sp = context.getSharedPreferences("notification_data", Context.MODE_PRIVATE);
        // The SSID is stored even when the notification is then suppressed because Wi-Fi is
        // connected.
        sp.edit().putString("last_notification_ssid",ssid).apply();
        App.recordNotificationSSIDs();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // ID 655 is shared with createRichNotification and cancelHotspotNotification, so any newer
        // hotspot notification replaces the current one.
        if (!Util.isWiFiConnected()) {
            mNotificationManager.notify(655, notification);
        }
    }

    public static void createCaptivePortalNotification(Context context) {
        SharedPreferences sp = context.getSharedPreferences("notification_data", Context.MODE_PRIVATE);

        String lastNotifiedSsid = sp.getString("last_captive_notification_ssid", null);
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The connected SSID is formatted the same way HotspotMappingTask formats scan SSIDs, so
        // the stored value and the comparison use one form.
        String currentSsid = Util.formatSsidText(mWifiManager.getConnectionInfo().getSSID());

        // Shows only if no SSID has been stored yet or the stored one differs from the current one;
        // the stored value is then set to the current SSID.
        if (lastNotifiedSsid == null || !lastNotifiedSsid.equals(currentSsid)) {

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("CAPTIVE_LOGIN");
            intent.putExtra("wasStartedFromWiFireNotificationClick", "captive");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = "Login to access free Wi-Fi?";
            String subtitle = "Auto login available for " + currentSsid;

            Notification mNotification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setSmallIcon(R.drawable.wifire_flame_icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // ID 656 is the one cancelCaptiveNotification removes.
            mNotificationManager.notify(656, mNotification);

            AnalyticsHelper.trackEvent("Notifications", "Captive login displayed", currentSsid);

            sp.edit().putString("last_captive_notification_ssid", currentSsid).apply();
        }
    }

    /**
     * Posted under 664 without any Wi-Fi check; it has no action, only the "other" click source.
     */
    public static void createPrimeNotification(Context context, String wifiSSID) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("wasStartedFromWiFireNotificationClick","other");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "WiFire Prime Network";
        String subTitle = "Now connected to " + wifiSSID;

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.wifire_prime_logo_big);

        int priority = Notification.PRIORITY_DEFAULT;

        Notification mNotification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(subTitle)
                .setSmallIcon(R.drawable.wifire_prime_logo)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setPriority(priority)
                .setAutoCancel(true)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(664, mNotification);
    }

    /**
     * Uses the same CAPTIVE_LOGIN action as the captive notification but reports "other" as its
     * source, and posts under 665.
     */
    public static void createWaniNotification(Context context, String wifiSSID) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("CAPTIVE_LOGIN");
        intent.putExtra("wasStartedFromWiFireNotificationClick","other");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "TRAI supported network";
        String subTitle = "Tap to connect to " + wifiSSID;

        int priority = Notification.PRIORITY_DEFAULT;

        Notification mNotification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(subTitle)
                .setSmallIcon(R.drawable.wifire_logo_flame)
                .setContentIntent(pendingIntent)
                .setPriority(priority)
                .setAutoCancel(true)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(665, mNotification);
    }

    /**
     * Removes whichever hotspot notification is showing, from either createConnectionNotification
     * or createRichNotification.
     */
    public static void cancelHotspotNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(655);
    }

    public static void cancelCaptiveNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(656);
    }

    public static void cancelPrimeNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(664);
    }

    public static void cancelWaniNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(665);
    }

    /**
     * Create a rich notification by sending Notification view to Notification Manager
     *
     * @param hotSpot    : HotSpot to connect to
     * @param place      : Place details of the hotspot
     * @param userImage  : Image to be displayed in Notification
     * @param typeBitmap : Type of place
     */
    public static void createRichNotification(HotSpot hotSpot, HSPlace place, Bitmap userImage, Bitmap typeBitmap) {
        // Uses App.mContext instead of a parameter, so that static context must already be set.
        Context context = App.mContext;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String placeName = place.getName();
        String openTime;

        // Fall back to the hotspot's place name, then to its SSID
        if (placeName == null) {
            placeName = hotSpot.getPlaceName();
        }
        if (placeName == null) {
            placeName = hotSpot.getSsid();
        }

        // Whether the place is open now
        if (place.isOpenNow()) {
            openTime = "Open now";
        }
        else {
            openTime = "Closed now";
        }

        // If the close time is specified, its closing time is shown
        if (place.getCloseTime() != null) {
            // Turns a four-digit close time into clock form, for example "2130" becomes "Open till
            // 21:30". The value must have at least two characters, or insert(2) throws. This text
            // replaces "Open now" or "Closed now" whenever a close time exists.
            StringBuilder closingTimeBuilder = new StringBuilder();
            closingTimeBuilder.append(place.getCloseTime());
            closingTimeBuilder.insert(2, ":");
            openTime = "Open till " + closingTimeBuilder;
        }

        // No place image available, a default one is shown instead
        if (userImage == null)
            userImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_placeholder_small);

        // No place type image available, a default one is shown instead
        if (typeBitmap == null)
            typeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wifire_flame_icon_small);

        AnalyticsHelper.trackEvent("Notifications", "Connect to free wifi displayed", hotSpot.getSsid());

        // The expanded layout shows image, type, name, SSID and timing; the collapsed one below
        // shows only image, type and name.
        RemoteViews expanded = new RemoteViews(context.getPackageName(), R.layout.notification_connection_rich_expanded);
        expanded.setImageViewBitmap(R.id.notification_image, userImage);
        expanded.setImageViewBitmap(R.id.notification_place_type, typeBitmap);
        expanded.setTextViewText(R.id.notification_place_name, placeName);
        expanded.setTextViewText(R.id.notification_ssid, hotSpot.getSsid());
        expanded.setTextViewText(R.id.notification_timing, openTime);

        RemoteViews collapsed = new RemoteViews(context.getPackageName(), R.layout.notification_connection_rich_collapsed);
        collapsed.setImageViewBitmap(R.id.notification_image, userImage);
        collapsed.setImageViewBitmap(R.id.notification_place_type, typeBitmap);
        collapsed.setTextViewText(R.id.notification_place_name, placeName);

        Intent connectIntent = new Intent(context, MainActivity.class);
        connectIntent.setAction("CONNECT_TO_NETWORK");
        connectIntent.putExtra("ssid", hotSpot.getSsid());
        connectIntent.putExtra("hotSpot", hotSpot);
        connectIntent.putExtra("wasStartedFromWiFireNotificationClick","connect");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), connectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification mNotification = new Notification.Builder(context)
                .setContentText("Free WiFi available")
                .setContentTitle("WiFire")
                .setSmallIcon(R.drawable.wifire_flame_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContent(collapsed)
                .build();

        // The collapsed and expanded custom layouts are assigned on the built notification.
        mNotification.contentView = collapsed;
        mNotification.bigContentView = expanded;

        Log.d("Notification", "fired");

        SharedPreferences sp = App.mContext.getSharedPreferences("notification_data", Context.MODE_PRIVATE);
        // Same bookkeeping as createConnectionNotification; it is recorded before the Wi-Fi check,
        // so it is stored even when nothing is shown.
        sp.edit().putString("last_notification_ssid",hotSpot.getSsid()).apply();
        App.recordNotificationSSIDs();

        if (!Util.isWiFiConnected()) {
            mNotificationManager.notify(655, mNotification);
        }
    }

    public static void showGenericNotification(Context context, String title, @Nullable String subtitle){
        // Defaults to ID 658, the ID that cancelGenericNotification(context) removes.
        showGenericNotification(context, title, subtitle, R.drawable.ic_wifire_flame_icon_small, 658);
    }

    public static void showGenericNotification(Context context, String title, @Nullable String subtitle, int notificationID){
        showGenericNotification(context, title, subtitle, R.drawable.ic_wifire_flame_icon_small, notificationID);
    }

    public static void showGenericNotification(Context context, String title, @Nullable String subtitle, int iconDrawable, int notificationID){
        // -1 means the caller's icon is kept; only IDs 660 and 661 replace it.
        int newIcon = -1;

        Intent cancel = new Intent(context, CancelNotification.class);
        RemoteViews notificationViewBig = new RemoteViews(context.getPackageName(),
                R.layout.notification_generic_expanded);
        notificationViewBig.setTextViewText(R.id.notification_generic_title, title);
        if(subtitle != null)
            notificationViewBig.setTextViewText(R.id.notification_generic_subtitle, subtitle);
        else {
            notificationViewBig.setViewVisibility(R.id.notification_generic_subtitle, View.GONE);
        }

        RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                R.layout.notification_generic_collapsed);
        notificationView.setTextViewText(R.id.notification_generic_title, title);
        if(subtitle != null)
            notificationView.setTextViewText(R.id.notification_generic_subtitle, subtitle);
        else {
            notificationView.setViewVisibility(R.id.notification_generic_subtitle, View.GONE);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("wasStartedFromWiFireNotificationClick","other");

        // For IDs 660 and 661 the icon becomes ic_local_activity and the click opens the profile
        // tab. Badge notifications use 661, so the badge image passed in is replaced by that icon.
        if(notificationID == 661 || notificationID == 660) {
            newIcon = R.drawable.ic_local_activity;
            intent.putExtra("switchToTab","profile");
        } else if (notificationID == 663){
            AnalyticsHelper.trackEvent("Notifications", "Nudge displayed");
            // For 663 this overwrites the "other" source set above with "nudge".
            intent.putExtra("wasStartedFromWiFireNotificationClick","nudge");
        } else {
            AnalyticsHelper.trackEvent("Notifications", "Other displayed");
        }

        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(newIcon > -1) {
            iconDrawable = newIcon;
        }

        // With the flag false, the notification keeps default priority, auto-cancels on click and
        // is not ongoing.
        boolean permanentNotification = false;
        int priority = Notification.PRIORITY_DEFAULT;
        if(permanentNotification) {
            priority = Notification.PRIORITY_MIN;
        }

        // Swiping the notification away sends a broadcast to CancelNotification through a
        // PendingIntent with request code 0.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setSmallIcon(iconDrawable)
                .setContentIntent(pIntent)
                .setAutoCancel(!permanentNotification)
                .setPriority(priority)
                .setOngoing(permanentNotification)
                .setContent(notificationView)
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, cancel, 0))
                .build();

        // The custom layouts are attached as for the rich notification; a null subtitle hides the
        // subtitle view in both.
        notification.contentView = notificationView;
        notification.bigContentView = notificationViewBig;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationID, notification);
    }

    public static void cancelGenericNotification(Context context){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(658);
    }

    public static void cancelGenericNotification(Context context, int notificationID){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationID);
    }

    public static void showBadgeNotificationOrPopup(String badgeName) {
        // The lookup result is used only in the background branch. There, badgeName must be a key
        // of getBadges(), or badge is null when its description is read.
        BadgeItem badge = BadgeItem.getBadges().get(badgeName);

        if(MainActivity.isInForeground){
            Intent intent = new Intent("badge_unlocked");
            intent.putExtra("badgeName", badgeName);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
            localBroadcastManager.sendBroadcast(intent);

        } else {
            // ID 661 routes the click to the profile tab. The badge name is also stored as
            // "new_badge" in the default preferences.
            NotificationUtils.showGenericNotification(App.mContext, "WiFire badge unlocked", badge.getDescription(),
                    badge.getImage(), 661);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.mContext);
            sp.edit().putString("new_badge", badgeName).apply();
        }
    }

    public static void showSharedNetworkExpiryNotificationOrPopup(String fireBaseKey, String SSID) {
        Context context = App.mContext;
        if(MainActivity.isInForeground){
            Intent intent = new Intent("sharedNetworkExpired");
            intent.putExtra("key", fireBaseKey);
            intent.putExtra("ssid", SSID);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(intent);

        } else {
            String title = "Shared network expired";
            // The subtitle is the shared_network_subtitle_expired string formatted with the SSID.
            // It uses the default generic ID 658, so it replaces any other notification shown
            // under that ID.
            String subTitle = String.format(context.getString(R.string.shared_network_subtitle_expired),SSID);

            NotificationUtils.showGenericNotification(context, title, subTitle);
        }
    }

    public static void rateTheNetworkNotification(Context context, HotSpot hotSpot, String key) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        String SSID = hotSpot.getSsid();
        // Returns early only when connected to this same SSID. If disconnected or on another
        // network, it posts under 662.
        if (Util.isWiFiConnected()) {
            if (Util.formatSsidText(wifiManager.getConnectionInfo().getSSID()).equals(SSID)) {
                return; //If the user is connected to the required hotspot return else show notification
            }
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("RATING");
        intent.putExtra("RateNetworkNotificationClicked",true);
        intent.putExtra("key",key);
        intent.putExtra("hotspot",hotSpot);
        intent.putExtra("ssid",SSID);
        intent.putExtra("wasStartedFromWiFireNotificationClick","rating");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = String.format("Rate %s", SSID);
        String subTitle = "How was your experience with this network?";
        AnalyticsHelper.trackEvent("Notifications","Rate network displayed",SSID);

        Notification mNotification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(subTitle)
                .setSmallIcon(R.drawable.wifire_flame_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(662, mNotification);
    }
}
