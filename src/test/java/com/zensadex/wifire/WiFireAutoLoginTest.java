/*
 * Drives the WiFireAutoLogin activity as it is launched by the CAPTIVE_PORTAL action. The screen
 * starts a state check, and the test runs the resulting WiFiStateService itself. loadPortal starts
 * the portal page in the web view, after which the login engine script is evaluated with the
 * user's details. On success the screen shows the online title and its fab finishes with
 * CAPTIVE_LOGIN_SUCCESS; without details the fab opens MainActivity. Destroying the screen must
 * stop its progress callbacks and its repeated network checks.
 */
package com.zensadex.wifire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.zensadex.wifire.util.WiFireUtils;
import com.zensadex.wifire.views.WiFireProgressView;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.LoggedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic login screen as the system starts it for a captive portal (it runs without the SDK's key check).
 */
@RunWith(RobolectricTestRunner.class)
public class WiFireAutoLoginTest {

    private Context context;

    @Before
    public void setUp() {
        // The screen's bubbles animate for ever: frames come only as the clock moves on (see settle)
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        AutoLoginManager.captiveConfigs = new ArrayList<>();
        LoggedInUser.connectTo("Cafe Corner");
    }

    /** Runs what is due, and the next frame, which the screen's layout passes wait for. */
    private static void settle() {
        // Advancing the paused clock by 50 ms runs due messages and lets the paused Choreographer
        // produce its next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the screen's state check start the state service, and runs it as the system would. */
    private void runStateCheck() {
        settle();
        // Takes the intent the screen's state check recorded; it must be for WiFiStateService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WiFiStateService.class.getName(), started.getComponent().getClassName());
        IntentServiceController<WiFiStateService> service = Robolectric.buildIntentService(WiFiStateService.class, started).create();
        service.get().onHandleIntent(started);
        service.destroy();
        // Settles again so the state service's result reaches the screen.
        settle();
    }

    /** The web view's request for a part of the page (not the page itself), as it reports a failed load. */
    private static WebResourceRequest subresource(final String url) {
        // isForMainFrame returns false, which marks the failed load as part of the page rather
        // than the page itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The portal's login page starts loading and the login engine is given it. */
    private static String loadPortal(WiFireAutoLogin screen) {
        WebView webView = screen.findViewById(R.id.captive_webview);
        // The last URL the web view was asked to load is the portal page the state check found.
        String portal = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, portal, null);
        // Reports the page as started and 60% loaded; the tests that follow expect the login
        // engine to have been evaluated after this.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        return portal;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginOnTheCaptivePortalEndsOnlineWithSuccess() {
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        WiFireAutoLogin screen = Robolectric.buildActivity(WiFireAutoLogin.class,
                new Intent("android.net.conn.CAPTIVE_PORTAL")).setup().get();

        runStateCheck();

        // The portal's page loads, the login engine gets the user's details and the form is sent
        String portal = loadPortal(screen);
        assertTrue(portal.endsWith("/login"));
        WebView webView = screen.findViewById(R.id.captive_webview);
        // The evaluated script carries the user's phone number under the PHONE_NUMBER key.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"PHONE_NUMBER\":\"9876543210\""));
        // Sends the login form itself, as the portal would receive it.
        WiFireUtils.sendHttpRequest(portal, null, "POST", Collections.<String, Object>singletonMap("phone", "9876543210"), false);
        // Moves the clock by five seconds, the screen's check interval, so the next check is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runStateCheck();

        assertEquals(context.getString(R.string.captive_title_online), text(screen, R.id.title));
        // Clicking the fab once online finishes the screen with the success result.
        screen.findViewById(R.id.fab).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(WiFire.CAPTIVE_LOGIN_SUCCESS, shadowOf(screen).getResultCode());
    }

    @Test
    public void withoutTheUsersDetailsItSendsThemToTheApp() {
        WiFireAutoLogin screen = Robolectric.buildActivity(WiFireAutoLogin.class,
                new Intent("android.net.conn.CAPTIVE_PORTAL")).setup().get();

        String appName = context.getString(com.zensadex.wildfire.R.string.app_name);
        // Without user details the subtitle names the app, taken from the app's own resources.
        assertEquals(context.getString(R.string.captive_subtitle_no_user_data, appName), text(screen, R.id.subtitle));
        screen.findViewById(R.id.fab).performClick();

        // The fab sends the user to MainActivity and closes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedScreenStopsItsProgressAnimation() {
        ActivityController<WiFireAutoLogin> controller = Robolectric.buildActivity(WiFireAutoLogin.class,
                new Intent("android.net.conn.CAPTIVE_PORTAL")).setup();
        settle();
        // Reads the progress view while it is attached, so it can be checked after the screen is
        // gone.
        WiFireProgressView progress = controller.get().progressView;
        assertTrue(progress.isAttachedToWindow());

        // Takes the activity down through pause, stop and destroy; settling afterwards lets any
        // pending posts run.
        controller.pause().stop().destroy();
        settle();

        assertFalse(progress.isAttachedToWindow());
        // Reflection reaches the view's handler and progressRunnable fields; the runnable must
        // have no pending callbacks left after the screen is destroyed.
        Handler loop = ReflectionHelpers.getField(progress, "handler");
        assertFalse(loop.hasCallbacks(ReflectionHelpers.<Runnable>getField(progress, "progressRunnable")));
    }

    @Test
    public void anImageOfThePortalPageThatFailsToLoadLeavesTheLoginGoing() {
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        WiFireAutoLogin screen = Robolectric.buildActivity(WiFireAutoLogin.class,
                new Intent("android.net.conn.CAPTIVE_PORTAL")).setup().get();
        runStateCheck();
        String portal = loadPortal(screen);

        WebView webView = screen.findViewById(R.id.captive_webview);
        // Reports the error for an image under the portal URL, with a null error object.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, subresource(portal + "/logo.png"), null);
        settle();

        // The web view's error panel must stay hidden, because only a part of the page failed to
        // load.
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.webview_error).getVisibility());
    }

    @Test
    public void aScreenDestroyedWithoutFinishingStopsCheckingTheNetwork() {
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        ActivityController<WiFireAutoLogin> screen = Robolectric.buildActivity(WiFireAutoLogin.class,
                new Intent("android.net.conn.CAPTIVE_PORTAL")).setup();
        runStateCheck();

        // The system destroys the screen without its finishing, as its reload (recreate) does
        screen.pause().stop().destroy();
        // Drains every service start recorded so far, so the final check sees only starts made
        // after the destroy.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // The screen checked the network every five seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // No state service starts after five more seconds, so the checks stopped when the screen
        // was destroyed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
