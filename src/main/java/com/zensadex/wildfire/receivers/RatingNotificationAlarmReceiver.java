/*
 * Shows the deferred "rate the network" notification when the alarm from
 * UserRatingReceiver.setRatingNotificationAlarm fires. The hotspot key comes from the
 * "hotspot_rating_key" preference, not from the intent. The hotspot is looked up first in
 * HotspotKeyCache and then, if missing, read once from App.hotSpotBase. Nothing happens when no
 * key is stored, or when the cache misses and App.hotSpotBase is null.
 */
package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.utils.NotificationUtils;

public class RatingNotificationAlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context = context.getApplicationContext();
        fetchHotspot(context);
    }

    private void fetchHotspot(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = sp.getString("hotspot_rating_key", null);
        if(key != null)
        {
            // A cache hit shows the notification at once with no database read.
            if(HotspotKeyCache.getInstance().get(key) != null)
            {
                NotificationUtils.rateTheNetworkNotification(context, HotspotKeyCache.getInstance().get(key),key);
            }
            else if(App.hotSpotBase != null)
            {
                // A single-value read that calls back asynchronously. A missing or unparsable node
                // yields a null HotSpot and no notification.
                App.hotSpotBase.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        HotSpot hotSpot = dataSnapshot.getValue(HotSpot.class);
                        if(hotSpot != null)
                        {
                            NotificationUtils.rateTheNetworkNotification(context, hotSpot,dataSnapshot.getKey());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError){
                        Log.d("Rating error",databaseError.getMessage());
                    }
                });

                // This runs right after the read is queued, without waiting for its result. It is
                // only on this branch, so a cache hit leaves the stored key in place.
                sp.edit().remove("hotspot_rating_key").apply();
            }
        }
    }
}
