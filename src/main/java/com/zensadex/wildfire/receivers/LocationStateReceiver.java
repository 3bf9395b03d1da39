/*
 * Turns any received broadcast into a local "locationStateChange" broadcast with no extras, so
 * in-process listeners registered with LocalBroadcastManager learn that the location state
 * changed.
 */
package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Relays location state changes as a local broadcast
 */
public class LocationStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent locationStateIntent = new Intent("locationStateChange");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.sendBroadcast(locationStateIntent);
    }
}
