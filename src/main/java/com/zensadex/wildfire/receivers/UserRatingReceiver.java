/*
 * Collects a hotspot key and a user rating, which may arrive in either order through broadcast
 * extras or direct calls. It decides once both are present. A rating of 0 schedules a rating
 * reminder five minutes later. Any other rating discards the pair. The state is static, so it is
 * shared across receiver instances and calls.
 */
package com.zensadex.wildfire.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserRatingReceiver extends BroadcastReceiver
{
    /**
     * A value of -1 means no rating has been received yet. After each decision, resetStaticFields
     * sets it back to -1 and the key to null.
     */
    static float rating = -1;
    static String key;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.hasExtra("key"))
        {
            setKey(intent.getStringExtra("key"),context);
        }
        if(intent.hasExtra("rating"))
        {
            setRating(intent.getFloatExtra("rating", 0), context);
        }
    }

    public static void setKey(String key,Context context)
    {
        UserRatingReceiver.key = key;
        // For example, key "k" arrives first and nothing happens because rating is -1. A later
        // rating of 0 then schedules the alarm, while a rating of 4 just resets both fields.
        if(rating > -1 && key != null)
        {
            if(rating == 0)
            {
                setRatingNotificationAlarm(context);
            }
            else
            {
                resetStaticFields();
            }
        }
    }

    public static void setRating(float rating,Context context)
    {
        UserRatingReceiver.rating = rating;
        if(rating > -1 && key != null)
        {
            if(rating == 0)
            {
                setRatingNotificationAlarm(context);
            }
            else
            {
                resetStaticFields();
            }
        }
    }

    public static void setRatingNotificationAlarm(Context context)
    {
        Intent alarmIntent = new Intent(context, RatingNotificationAlarmReceiver.class);
        alarmIntent.putExtra("key",key);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is stored because RatingNotificationAlarmReceiver reads it from this preference
        // rather than from the intent extra.
        sp.edit().putString("hotspot_rating_key", key).apply();

        // Request code 304 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer reminder
        // replaces a pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 304, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        long alarm_time = 5*60*1000;//5 minutes from now

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+alarm_time, pendingIntent);

        resetStaticFields();
    }

    private static void resetStaticFields()
    {
        rating = -1;
        key = null;
    }
}
