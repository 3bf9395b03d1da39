/*
 * Exercises the navigation menu of a logged-in MainActivity. Each test picks a menu item through
 * the activity shadow, builds the activity it started from the recorded intent with open, and
 * drives that screen by its views. setUp logs in through LoggedInUser, builds MainActivity, idles
 * the main looper and drains every activity started during startup, so later
 * getNextStartedActivity calls see only what the test caused. Results from the child screens reach
 * MainActivity by hand through receiveResult, and on-screen messages are found with
 * LoggedInUser.shows.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.zensadex.wildfire.databaseHelper.RecordedLoginDB;
import com.zensadex.wildfire.fragments.CaptiveFeedBackFragment;
import com.zensadex.wildfire.utils.Util;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Kept so the invite test can pause, stop and save the activity's state.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        LoggedInUser.logIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Idles the startup work; the loop below then pops started activities until none is left.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    /**
     * Clicks the menu item, idles so work the click posts runs, and returns the next activity
     * started for a result, or null when there is none.
     */
    private ShadowActivity.IntentForResult choose(int item) {
        shadowOf(main).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Builds the activity from the recorded intent so its extras reach it, then idles so its
     * startup work is done.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void settingsTurnNotificationsOffAndLogOut() {
        ShadowActivity.IntentForResult settings = choose(R.id.nav_settings);
        // 910 is the request code the settings screen is started with.
        assertEquals(910, settings.requestCode);
        SettingsActivity screen = open(SettingsActivity.class, settings.intent);
        screen.findViewById(R.id.settings_notifications_switch).performClick();
        // The notifications switch writes false to the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("show_hotspot_notifications", true));

        screen.findViewById(R.id.settings_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the logout behind the dialog's positive button run.
        shadowOf(Looper.getMainLooper()).idle();
        // 911 is the result the settings screen returns for a logout; passed to MainActivity, it
        // signs the user out, clears the stored uid and starts login again with 901 and a "Logged
        // out" message.
        assertEquals(911, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(settings.intent, 911, null);
        assertNull(App.mAuth.getCurrentUser());
        assertNull(main.getSharedPreferences("login", Context.MODE_PRIVATE).getString("uid", null));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(901, login.requestCode);
        assertEquals("Logged out", login.intent.getStringExtra("snackBarMessage"));
    }

    @Test
    public void savedLoginsShowEachNetworkWithItsPortalAddress() throws Exception {
        RecordedLoginDB db = new RecordedLoginDB(main);
        // One saved network, "Cafe", with an empty nested array and one portal address; closing
        // the database lets the screen read the row.
        db.addData("Cafe", new JSONArray("[[]]"), new JSONArray("[\"http://portal.local/\"]"));
        db.closeDB();
        SettingsActivity screen = open(SettingsActivity.class, choose(R.id.nav_settings).intent);
        screen.findViewById(R.id.settings_saved_logins).performClick();
        // The saved logins entry opens HostActivity, built here from the intent it started.
        HostActivity host = open(HostActivity.class, shadowOf(screen).getNextStartedActivity());
        RecyclerView list = host.findViewById(R.id.saved_login_list);
        // Measuring and laying the list out creates its rows, without which
        // findViewHolderForAdapterPosition finds nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cafe", ((TextView) row.findViewById(R.id.recorded_ssid)).getText().toString());
        // The trailing slash of the stored address is dropped in the row.
        assertEquals("http://portal.local", ((TextView) row.findViewById(R.id.recorded_url)).getText().toString());
    }

    @Test
    public void aboutShowsVersionsLicencesAndRefreshesTheLoginEngine() {
        // What the SDK's backend publishes: an engine version and the engine file
        FirebaseApp sdk = FirebaseApp.getInstance("WiFireSDK");
        // The named app's database and storage get an engine version and an engine file before the
        // about screen opens.
        FirebaseDatabase.getInstance(sdk).getReference().child("loginEngineVersion").setValue(7L);
        FirebaseStorage.getInstance(sdk).getReference().child("loginEngine.json")
                .putBytes("{\"login_engine\": \"c2NyaXB0:bWFj:Ym9keQ==\"}".getBytes(StandardCharsets.UTF_8));
        shadowOf(main).clickMenuItem(R.id.nav_about);
        AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        String version = ((TextView) about.findViewById(R.id.version_text)).getText().toString();
        // The version line must read "Version", a version name and a number in brackets.
        assertTrue(version, version.matches("Version \\S+ \\(\\d+\\)"));
        String engine = ((TextView) about.findViewById(R.id.login_engine_text)).getText().toString();
        // The engine line shows a whole number, which may be negative.
        assertTrue(engine, engine.matches("Login engine: -?\\d+"));
        assertEquals("file:///android_asset/wifire_license.html", shadowOf((android.webkit.WebView) about.findViewById(R.id.license_webview)).getLastLoadedUrl());

        about.findViewById(R.id.about_terms).performClick();
        assertEquals("http://www.app-site.example/terms.html", shadowOf(about).getNextStartedActivity().getDataString());

        // Refresh fetches the published engine and reports success; afterwards the button is
        // enabled again.
        View refresh = about.findViewById(R.id.login_engine_refresh);
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoggedInUser.shows(about.getWindow().getDecorView(), "Login engine updated"));
        assertTrue(refresh.isEnabled());

        // Eight taps on the logo reveal the egg view.
        for (int i = 0; i < 8; i++)
            about.findViewById(R.id.app_logo).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.egg).getVisibility());
    }

    @Test
    public void refreshWithNoLoginEnginePublishedSaysItFailed() {
        shadowOf(main).clickMenuItem(R.id.nav_about);
        AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        View refresh = about.findViewById(R.id.login_engine_refresh);
        // With nothing published, refresh reports failure and still leaves the button enabled.
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoggedInUser.shows(about.getWindow().getDecorView(), "Login engine update failed, please try later"));
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void feedbackIsSentAndThanked() {
        ShadowActivity.IntentForResult report = choose(R.id.nav_report);
        // The report entry starts feedback with type MAIN.
        assertEquals(CaptiveFeedBackFragment.FeedBackType.MAIN, report.intent.getSerializableExtra("type"));
        HostActivity host = open(HostActivity.class, report.intent);
        // Sending with an empty message only asks for text and leaves the screen open.
        shadowOf(host).clickMenuItem(R.id.send_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoggedInUser.shows(host.getWindow().getDecorView(), "Please type in your feedback to continue"));
        ((EditText) host.findViewById(R.id.fedback_user_message)).setText("Maps are slow");
        // With text typed, sending finishes the screen with RESULT_OK, which MainActivity answers
        // with a thank-you once the result is passed back.
        shadowOf(host).clickMenuItem(R.id.send_feedback);
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        shadowOf(main).receiveResult(report.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoggedInUser.shows(main.getWindow().getDecorView(), "Thank you for your feedback"));
    }

    @Test
    public void captiveFeedbackLeavesTheLogOutWhenItsRowIsUnticked() {
        // HostActivity is opened directly as the captive feedback screen, carrying a log string to
        // send along.
        HostActivity host = open(HostActivity.class, new Intent(main, HostActivity.class)
                .putExtra("fragment", HostActivity.FRAGMENT_FEEDBACK)
                .putExtra("type", CaptiveFeedBackFragment.FeedBackType.CAPTIVE).putExtra("log", "login form posted"));
        ((ViewGroup) host.findViewById(R.id.checkable_feedback_items)).getChildAt(0).performClick();
        ((ViewGroup) host.findViewById(R.id.captive_feedback_options)).getChildAt(0).performClick();
        // After the first row of each group has been clicked, the feedback sent holds no "log"
        // key.
        shadowOf(host).clickMenuItem(R.id.send_feedback);
        assertTrue(host.isFinishing());
        // The "feedback" node is read as a map keyed by entry; the test takes the first entry as
        // the one just sent.
        Map<String, Map<String, Object>> feedback = (Map<String, Map<String, Object>>) LoggedInUser.read("feedback");
        Map<String, Object> sent = feedback.values().iterator().next();
        assertEquals("captive", sent.get("type"));
        assertFalse(sent.containsKey("log"));
    }

    @Test
    public void credentialsShowTheUserIdButNoPasswordFromTheUnauthenticatedSdk() {
        shadowOf(main).clickMenuItem(R.id.nav_credentials);
        Intent credentials = shadowOf(main).getNextStartedActivity();
        HostActivity host = open(HostActivity.class, credentials);
        // With no SDK user set, the credentials screen shows an error and keeps password reset
        // disabled.
        assertTrue(LoggedInUser.shows(host.getWindow().getDecorView(), main.getString(R.string.something_went_wrong)));
        assertFalse(host.findViewById(R.id.reset_password).isEnabled());

        // The user the app hands to the SDK before connecting
        assertTrue(Util.setSdkUser(main));
        // Once setSdkUser succeeds, the reopened screen shows the user name built from "91", the
        // phone and "@wifire".
        host = open(HostActivity.class, credentials);
        assertEquals("91" + LoggedInUser.PHONE + "@wifire", ((TextView) host.findViewById(R.id.user_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The password field shows a spaced dash when the credentials cannot be fetched.
        assertEquals(" " + main.getString(R.string.long_dash) + " ", ((TextView) host.findViewById(R.id.password)).getText().toString());
        assertTrue(LoggedInUser.shows(host.getWindow().getDecorView(), "Unable to retrieve credentials"));
    }

    @Test
    public void inviteFriendsSharesALink() {
        shadowOf(main).clickMenuItem(R.id.nav_share);
        shadowOf(Looper.getMainLooper()).idle();
        // The invite item shows a share dialog, and its share button starts a VIEW intent to a web
        // address.
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.twitter_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("https://twitter.com/"));
    }

    @Test
    public void anInviteSharedJustBeforeLeavingTheAppIsSentOnceTheLinkComes() {
        shadowOf(main).clickMenuItem(R.id.nav_share);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.twitter_share).performClick();
        // The user leaves the app before the link is made.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Idling after stop and state saving lets the link finish, and the invite is sent even
        // though the activity is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("https://twitter.com/"));
    }

    @Test
    public void rateUsComesEveryThirdSuccessUntilTheUserDeclines() {
        // The first two calls show nothing; the third shows the rating dialog, so it comes on
        // every third call.
        main.askForRatingIfNeeded();
        main.askForRatingIfNeeded();
        assertNull(ShadowDialog.getLatestDialog());
        main.askForRatingIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Answering no to liking the app shows the feedback question; answering no there declines
        // for good.
        rate.findViewById(R.id.like_no).performClick();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.feedback).getVisibility());
        rate.findViewById(R.id.feedback_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 3; i++)
            main.askForRatingIfNeeded();
        shadowOf(Looper.getMainLooper()).idle();
        // Three more calls would reach the next third, yet the latest dialog is still the declined
        // one and it is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == rate && !rate.isShowing());
    }
}
