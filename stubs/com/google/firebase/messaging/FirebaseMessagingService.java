// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base of an app service that receives
// pushed messages. There is no push server here; a test delivers a message with
// FirebaseMessagingService.deliver(context, TheAppsService.class, message), which creates the service on the
// given context, runs onCreate, onMessageReceived and onDestroy on the calling thread and returns true, or
// returns false without creating it when the message is for a topic ("/topics/<name>") this device has not
// subscribed to with FirebaseMessaging.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean deliver(Context context, Class<? extends FirebaseMessagingService> serviceClass,
                                  RemoteMessage message) {
        String from = message.getFrom();
        if (from != null && from.startsWith("/topics/")
                && !FirebaseMessaging.getInstance().isSubscribed(from.substring("/topics/".length())))
            return false;
        FirebaseMessagingService service;
        try {
            service = serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + serviceClass.getName(), e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.onMessageReceived(message);
        service.onDestroy();
        return true;
    }
}
