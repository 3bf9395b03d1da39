package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensadex.wildfire.utils.NotificationUtils;

/**
 * Removes the generic notification when its cancel action is sent.
 */
public class CancelNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.cancelGenericNotification(context);
    }
}
