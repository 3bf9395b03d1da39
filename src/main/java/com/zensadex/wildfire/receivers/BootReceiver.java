/*
 * Restarts background work after a boot broadcast and provides the static alarm helpers. onReceive
 * starts the location, scan and hotspot services only when the "show_hotspot_notifications"
 * preference is true (default true). It then always arms the daily nudge alarm and one expiry
 * alarm per shared network read from MyNetworksDB. Networks whose expiry has passed or is imminent
 * are deleted locally and through FirebaseHelper instead of being scheduled.
 */
package com.zensadex.wildfire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.HotSpotService;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.FirebaseHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //start required services on boot if hotspot notifications are enabled (on by default)
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_hotspot_notifications",true))
        {
            context.startService(new Intent(context, LocationProvider.class));
            context.startService(new Intent(context, WiFiScanService.class));
            context.startService(new Intent(context, HotSpotService.class));
        }

        // These run whatever the preference says, so nudges and expiry handling continue with
        // hotspot notifications turned off.
        setNudgeNotificationAlarm(context);
        setAllSharedNetworkExpiryAlarms(context);
    }

    public static void setNudgeNotificationAlarm(Context mContext)
    {
        Intent alarmIntent = new Intent(mContext, NudgeNotificationAlarmReceiver.class);
        // The fixed request code 302 with FLAG_UPDATE_CURRENT returns the same PendingIntent on
        // every call, so a new repeating alarm replaces the earlier one instead of adding a
        // second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,302, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // At 18:30 today's 17:00 has passed, so the first alarm is tomorrow at 17:00. At 09:10 it
        // is today at 17:00.
        if(calendar.get(Calendar.HOUR_OF_DAY) >= 17)
        {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 0);

        mgr.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void setSharedNetworkExpiryAlarm(Context context, long expiresOn, String key, String ssid)
    {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, SharedNetworkExpiryAlarmReceiver.class);
        // The action differs for each key and SSID, so each shared network gets its own
        // PendingIntent even though all use request code 303. Calling again for the same pair
        // replaces that network's alarm.
        intent.setAction("EXPIRED__" + key + "__" + ssid);
        intent.putExtra("key", key);
        intent.putExtra("ssid", ssid);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 303, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, expiresOn, pendingIntent);
    }

    public static void setAllSharedNetworkExpiryAlarms(Context context)
    {
        context = context.getApplicationContext();
        MyNetworksDB db = new MyNetworksDB(context);
        HashMap<String, HotSpot> expiryList = db.getSharedNetworksWithExpiry();
        for(Map.Entry<String, HotSpot> entry : expiryList.entrySet()){
            String key = entry.getKey();
            HotSpot hotSpot = entry.getValue();
            // A 30-second margin applies: a network expiring at now + 20000 ms is removed at once,
            // while one at now + 60000 ms gets an alarm.
            if(hotSpot.getExpiresOn() > System.currentTimeMillis() + 30000) {
                setSharedNetworkExpiryAlarm(context, hotSpot.getExpiresOn(), key, hotSpot.getSsid());
            } else {
                FirebaseHelper.deleteSharedWithMe(key);
                db.deleteFavouriteNetwork(key);
            }
        }
    }
}
