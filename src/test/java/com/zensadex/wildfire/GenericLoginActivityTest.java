package com.zensadex.wildfire;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zensadex.wildfire.databaseHelper.RecordedLoginDB;
import com.zensadex.wildfire.models.RecordedLoginItem;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import servers.CaptivePortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenericLoginActivityTest {

    /**
     * The network name under which the logins below are saved and looked up.
     */
    static final String SSID = "CafeWiFi";

    @Before
    public void setUp() {
        // Each test starts with a logged-in user on SSID. The recorder's phone number and the
        // saved-login key both come from this setup.
        LoggedInUser.logIn();
        LoggedInUser.connectTo(SSID);
    }

    @Test
    public void captiveLoginIsRecordedRememberedAndReplayed() throws Exception {
        // The captive notification opens MainActivity with CAPTIVE_LOGIN; the SDK refuses its automatic login
        Intent captive = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("CAPTIVE_LOGIN");
        Activity main = Robolectric.buildActivity(MainActivity.class, captive).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Started activities are drained in order, skipping any others, until the
        // GenericLoginActivity intent is found. If none is found, started ends null and the
        // assertion fails.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !GenericLoginActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);

        // First visit: the probe address is loaded, the portal redirects to its form
        final GenericLoginActivity login = Robolectric.buildActivity(GenericLoginActivity.class, started).setup().get();
        WebView webView = login.findViewById(R.id.generic_login_webview);
        // Two seconds of looper time let the screen issue its first load, which goes to the probe
        // address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(System.getProperty("wildfire.connectivitycheck.url") + "/generate_204", shadowOf(webView).getLastLoadedUrl());
        // Asks the portal directly for the probe's redirect target, so the test knows which form
        // address the WebView would end on.
        String form = formUrl();
        WebViewInterface android = (WebViewInterface) shadowOf(webView).getJavascriptInterface("Android");
        showPage(webView, form);
        shadowOf(webView).pushEntryToHistory(form);
        // Once jQuery is reported loaded, the screen injects a javascript: URL that starts the
        // recorder with the user's phone number and country code 91.
        android.jQueryLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        String recorder = shadowOf(webView).getLastLoadedUrl();
        // The URL is passed as the assertion message, so a failure shows the script that was
        // actually injected.
        assertTrue(recorder, recorder.contains("startRecording({\"PHONE_NUMBER\":\"" + LoggedInUser.PHONE + "\",\"COUNTRY_CODE\":\"91\""));

        // The user types the number and submits; the page's recorder reports it; the next page starts
        shadowOf(webView).pushEntryToHistory(form);
        // The recorder's report holds two events keyed by description: a change of input "phone"
        // with timestamp 1, then a click on button 0 with timestamp 2.
        android.userInputRecorded("{\"change input phone\":{\"tag\":\"input\",\"index\":0,\"event\":\"change\",\"name\":\"phone\","
                + "\"value\":\"" + LoggedInUser.PHONE + "\",\"timeStamp\":1},\"click button 0\":{\"tag\":\"button\",\"index\":0,\"event\":\"click\",\"timeStamp\":2}}");
        shadowOf(Looper.getMainLooper()).idle();
        // Posting the phone number to the portal signs the device in, so later probes pass.
        submit(form);
        // A new page start after recorded input is what brings up the remember sheet, which the
        // test takes as the latest dialog.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, form, null);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.remember).performClick();
        RecordedLoginDB db = new RecordedLoginDB(login);
        RecordedLoginItem saved = db.getSavedLogin(SSID);
        // Login data is saved as a JSON array of pages, each an array of events, so it begins with
        // "[[" and the input event.
        assertTrue(saved.getLoginData(), saved.getLoginData().startsWith("[[{\"tag\":\"input\""));
        // The URL list is saved as a JSON array string, with each "/" in the form address written
        // as "\/" by the JSON encoder.
        assertEquals("[\"" + form.replace("/", "\\/") + "\"]", saved.getUrl());

        // The portal now lets the probe through: the login succeeds and the screen closes with 903
        shadowOf(webView).getWebViewClient().onPageFinished(webView, form);
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(903, shadowOf(login).getResultCode());
        // The page the portal redirected to is recorded with the saved login for the next visit.
        assertEquals(form, db.getSavedLogin(SSID).getRedirectUrl());

        // Next visit: the remembered form is opened and the login replayed into it
        CaptivePortalServer.logout();
        GenericLoginActivity again = Robolectric.buildActivity(GenericLoginActivity.class, started).setup().get();
        webView = again.findViewById(R.id.generic_login_webview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With a saved login, the first load is the saved form itself and not the probe address.
        assertEquals(form, shadowOf(webView).getLastLoadedUrl());
        showPage(webView, form);
        shadowOf(webView).pushEntryToHistory(form);
        ((WebViewInterface) shadowOf(webView).getJavascriptInterface("Android")).jQueryLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        String replay = shadowOf(webView).getLastLoadedUrl();
        // The replay receives the recorded events as a single-quoted JavaScript string, including
        // the typed phone value.
        assertTrue(replay, replay.contains("replay('[{\"tag\":\"input\"") && replay.contains("\"value\":\"" + LoggedInUser.PHONE + "\""));
        db.close();
    }

    @Test
    public void aRememberedValueWithAnApostropheIsReplayedAsItWasTyped() throws Exception {
        RecordedLoginDB db = new RecordedLoginDB(RuntimeEnvironment.getApplication());
        String form = formUrl();
        // The saved value contains an apostrophe, which must survive being placed inside a
        // single-quoted JavaScript string.
        db.addData(SSID, new JSONArray("[[{\"tag\":\"input\",\"index\":0,\"event\":\"change\",\"name\":\"name\",\"value\":\"Asha D'Souza\"}]]"),
                new JSONArray().put(form));
        db.close();
        // As Util starts it from the captive-portal prompt.
        GenericLoginActivity login = Robolectric.buildActivity(GenericLoginActivity.class).setup().get();
        WebView webView = login.findViewById(R.id.generic_login_webview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        showPage(webView, form);
        shadowOf(webView).pushEntryToHistory(form);
        ((WebViewInterface) shadowOf(webView).getJavascriptInterface("Android")).jQueryLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        // The page's script gets the recorded text back in one JavaScript string.
        String replay = shadowOf(webView).getLastLoadedUrl();
        // The apostrophe must appear as \' inside the replay string; an unescaped quote would end
        // the string early.
        assertTrue(replay, replay.contains("replay('[{\"tag\":\"input\"") && replay.contains("\"value\":\"Asha D\\'Souza\"}]')"));
    }

    @Test
    public void closingTheScreenStopsWatchingTheNetwork() {
        ActivityController<GenericLoginActivity> controller = Robolectric.buildActivity(GenericLoginActivity.class).setup();
        ConnectivityManager connectivity = controller.get().connectivityManager;
        // The callback field is private, so it is read by reflection to compare it with what the
        // shadow holds.
        Object watcher = ReflectionHelpers.getField(controller.get(), "mNetworkCallback");
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(watcher));
        // Running the lifecycle through to destroy must unregister this callback from the
        // ConnectivityManager.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(watcher));
    }

    @Test
    public void withoutTheSmsPermissionTheCaptiveLoginAsksForItFirstThenGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Both SMS permissions are denied, so the captive flow has to ask for them before it opens
        // the login screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        Intent captive = new Intent(app, MainActivity.class).setAction("CAPTIVE_LOGIN");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, captive).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked;
        // Skips earlier started activities until the one launched for request code 29, the
        // permission request.
        do {
            asked = shadowOf(main).getNextStartedActivityForResult();
        } while (asked.requestCode != 29);

        HostActivity host = Robolectric.buildActivity(HostActivity.class, asked.intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The host asks the system with request code 33, and RECEIVE_SMS must be among the
        // permissions asked for.
        assertEquals(33, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECEIVE_SMS));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Permissions are granted in the shadow first, so the host's own check after this result
        // agrees with the granted results passed here.
        host.onRequestPermissionsResult(33, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(host.isFinishing());
        // On grant, the host finishes with result 39, which is passed back to MainActivity below.
        assertEquals(39, shadowOf(host).getResultCode());

        shadowOf(main).receiveResult(asked.intent, 39, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Given result 39, MainActivity goes on to the login screen.
        assertEquals(GenericLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedLoginsAreListedFromSettingsAndDeleted() throws Exception {
        RecordedLoginDB db = new RecordedLoginDB(RuntimeEnvironment.getApplication());
        // The saved URL includes the path /login; the list below is expected to show only scheme
        // and host.
        db.addData(SSID, new JSONArray("[[{\"tag\":\"input\"}]]"), new JSONArray("[\"http://portal.local/login\"]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.settings_saved_logins).performClick();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = host.findViewById(R.id.saved_login_list);
        // The RecyclerView creates its rows only after measure and layout, and without them the
        // view holder at position 0 would be null. The values 480 by 800 just give it room to lay
        // out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(SSID, ((TextView) row.findViewById(R.id.recorded_ssid)).getText().toString());
        assertEquals("http://portal.local", ((TextView) row.findViewById(R.id.recorded_url)).getText().toString());
        row.findViewById(R.id.recorded_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // With the last entry gone, the list is empty and the screen shows its error text in its
        // place.
        assertEquals(View.VISIBLE, host.findViewById(R.id.error_text).getVisibility());
        assertNull(db.getSavedLogin(SSID));
    }

    /** Where the portal's probe redirects to. */
    private static String formUrl() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("wildfire.connectivitycheck.url") + "/generate_204").openConnection();
        // The redirect is not followed, so the Location header of the probe's response can be read
        // as the form address.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** The form post a browser would send. */
    private static void submit(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(form).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Sends the phone number as a form-encoded body "phone=<number>", as the portal form
        // would.
        c.getOutputStream().write(("phone=" + LoggedInUser.PHONE).getBytes("UTF-8"));
        // Reading the response code sends the request and waits for the portal's answer before the
        // test goes on.
        c.getResponseCode();
        c.disconnect();
    }

    /**
     * The WebView shows a page and tells its client, as it would after following the portal's redirect. The page's
     * scripts (run by a real WebView) then reach the Java side while the page is current: the tests push it to the
     * history again before each such call, because this WebView also counts the injected javascript: URLs as pages.
     */
    private static void showPage(WebView webView, String url) {
        // The page is pushed to the history first, so the WebView reports it as its current URL to
        // the client callbacks.
        shadowOf(webView).pushEntryToHistory(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }
}
