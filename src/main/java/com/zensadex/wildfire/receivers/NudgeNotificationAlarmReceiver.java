/*
 * Receives the daily nudge alarm scheduled by BootReceiver.setNudgeNotificationAlarm and starts
 * NudgeNotificationService through the application context.
 */
package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensadex.wildfire.services.NudgeNotificationService;

public class NudgeNotificationAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = NudgeNotificationAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context = context.getApplicationContext();
        context.startService(new Intent(context, NudgeNotificationService.class));
    }
}
