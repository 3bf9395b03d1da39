package com.zensadex.wildfire.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zensadex.wildfire.PushHandlerActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.PushObject;

import org.json.JSONObject;

/**
 * Receives the messages pushed to the topics App subscribes to. The message data holds the push
 * JSON keys (json_version, notification_title, notification_expanded_text, ...); they are read
 * into a PushObject and shown as a notification that opens PushHandlerActivity with it as the
 * "pushObject" extra.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushObject pushObject = new PushObject(new JSONObject(remoteMessage.getData()).toString());

        Intent intent = new Intent(this, PushHandlerActivity.class);
        intent.putExtra("pushObject", pushObject);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(pushObject.getNotificationTitle())
                .setContentText(pushObject.getNotificationText())
                .setSmallIcon(R.drawable.wifire_flame_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(657, notification);
    }
}
