/*
 * Builds a data-only push message for the "allAndroidDevices" topic and delivers it to
 * PushMessagingService. It then follows the posted notification's content intent into
 * PushHandlerActivity and checks how the screen fills its title, content and call-to-action button
 * from the message's data keys. It finally clicks the button with nobody logged in.
 */
package com.zensadex.wildfire.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.PushHandlerActivity;
import com.zensadex.wildfire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A15: a message pushed to a topic the app subscribes to opens PushHandlerActivity from its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Test
    public void pushedMessageIsNotifiedAndOpensThePushScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No "content_title" key is set, which the title check below depends on; "cta_url" uses
        // the app's own scheme with a screen name as host.
        RemoteMessage message = new RemoteMessage.Builder("/topics/allAndroidDevices")
                .addData("json_version", "1")
                .addData("notification_title", "New hotspots in your city")
                .addData("notification_expanded_text", "50 cafes joined WiFire")
                .addData("content_text", "Open the map to find them")
                .addData("cta_url", "wifire://HotSpotMapActivity")
                .addData("cta_text", "Show map")
                .build();

        // The test needs deliver to report success before it looks for a notification.
        assertTrue(FirebaseMessagingService.deliver(context, PushMessagingService.class, message));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; if none was posted, `get(0)` throws
        // IndexOutOfBoundsException.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New hotspots in your city", notification.extras.getString(Notification.EXTRA_TITLE));
        // The intent saved inside the PendingIntent is used to launch the activity, as tapping the
        // notification would.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        PushHandlerActivity activity = Robolectric.buildActivity(PushHandlerActivity.class, opened).setup().get();
        // No content title: the notification title stands in; the content text is shown.
        assertEquals("New hotspots in your city", ((TextView) activity.findViewById(R.id.content_title)).getText().toString());
        assertEquals("Open the map to find them", ((TextView) activity.findViewById(R.id.content)).getText().toString());
        Button cta = (Button) activity.findViewById(R.id.cta);
        // The button shows because the message carries both "cta_text" and "cta_url".
        assertEquals(View.VISIBLE, cta.getVisibility());
        assertEquals("Show map", cta.getText().toString());
        // Nobody is logged in, so the in-app link leads to the login screen.
        cta.performClick();
        // If nothing was started, getNextStartedActivity returns null and this line throws.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
