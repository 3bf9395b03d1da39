/*
 * Drives LoginActivity's sign-in through its page fragments, found by the tags "1" to "4", with
 * "fragment" for whichever dialog is open, by clicking real views and idling the main looper so
 * posted work runs. openCodePage goes from the welcome page through the number page and its
 * confirmation dialog to the code page. signUpWithGoogle continues from there with the code
 * LoginApiServer last sent and a canned account result. waitForPage, waitUntilFinishing and
 * missedCallDialog poll through LoggedInUser.waitUntil because server replies arrive later.
 * Results reach MainActivity only when the tests pass them by hand with receiveResult.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.zensadex.wildfire.dialogFragments.MissedCallWarningDialog;
import com.zensadex.wildfire.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import servers.LoginApiServer;

import static com.zensadex.wildfire.LoggedInUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up as a new user goes through it, from the app's start: LoginActivity's pages driven by
 * their views, against the login API stand-in, and the result back in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void newUserSignsUpWithSmsCodeAndGoogleAndIsLetIn() throws Exception {
        // With no user logged in, the launch yields MainActivity first and LoginActivity second,
        // and the indexes below rely on that order.
        List<Activity> started = AppStart.launch();
        MainActivity main = (MainActivity) started.get(0);
        final LoginActivity login = (LoginActivity) started.get(1);
        String phone = "9812345678";
        // Codes and user ids are keyed by the full number with the prefix, so "9812345678" becomes
        // "+919812345678".
        String number = "+91" + phone;
        signUpWithGoogle(login, phone, "Asha", "Rao");

        // 902 is the result code both successful sign-in tests find once LoginActivity finishes;
        // the newUser extra marks a first sign-up.
        assertEquals(902, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("newUser", false));
        // The login activity's own intent stands as the request, and idling afterwards lets
        // MainActivity handle the result before its header is read.
        shadowOf(main).receiveResult(login.getIntent(), 902, shadowOf(login).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        assertTrue(Util.isUserLoggedIn());
        assertEquals("phone:" + number, Util.getUserId());
        assertEquals("Asha Rao", main.userHeaderName.getText().toString());
        // Only the ending is compared, because the header shows text before the bare number.
        assertTrue(main.userHeaderPhone.getText().toString().endsWith(" " + phone));

        // Started again, the app lets the user in without the login screen.
        assertEquals(1, AppStart.launch().size());
    }

    @Test
    public void numberVerifiedByMissedCall() throws Exception {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can pause and resume it later.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        String number = "+919812345679";
        View codePage = openCodePage(login, "9812345679");

        // Calling is offered once the one-minute countdown is over.
        assertFalse(codePage.findViewById(R.id.call_verification_text).isEnabled());
        // Moving the looper clock to one second past the minute lets the countdown finish, which
        // is what enables the call option asserted off just above.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        click(codePage, R.id.call_verification_text);
        // The click on the call text opens MissedCallWarningDialog under tag "fragment"; its
        // proceed button starts the dialer.
        click(missedCallDialog(login).getView(), R.id.cli_proceed);

        // The dialer opens with the number to call; the person calls it and comes back.
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI's scheme-specific part is the number to call; reporting a call from the
        // user's number to it makes the server count the number verified.
        LoginApiServer.missedCall(number, dial.getData().getSchemeSpecificPart());
        // Pause then resume imitates coming back from the dialer; the page change is awaited
        // rather than asserted at once because the check answers later.
        controller.pause().resume();

        waitForPage(login, "4");
        assertEquals("phone:" + number, Util.getUserId());
    }

    @Test
    public void missedCallOfferedBeforeTheAppWasEndedDialsOnceItIsBack() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        View codePage = openCodePage(controller.get(), "9812345678");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        click(codePage, R.id.call_verification_text);
        // The dialog is only awaited here and stays open while the activity is torn down.
        missedCallDialog(controller.get());

        // The system ends the app behind the dialog, then brings the screen back from its saved state.
        Bundle state = new Bundle();
        // The state is saved before the teardown, so the bundle holds the fragments, including the
        // open dialog and its arguments.
        controller.saveInstanceState(state).pause().stop().destroy();
        // A new activity set up from that bundle brings the dialog back, and the dialer number
        // must then come from its restored arguments.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup(state).get();
        MissedCallWarningDialog dialog = missedCallDialog(login);
        click(dialog.getView(), R.id.cli_proceed);

        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(dialog.getArguments().getString("number"), dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void theTextedCodeIsTakenAfterTheDeviceTurns() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // The returned view is not kept, because recreate replaces the activity and the page's
        // view.
        openCodePage(controller.get(), "9812345671");

        // The device turns while the code is on its way; the person then types it.
        controller.recreate();
        // After recreate, controller.get() gives the new activity; the old instance no longer
        // shows the pages.
        LoginActivity login = controller.get();
        View codePage = waitForPage(login, "3");
        ((EditText) codePage.findViewById(R.id.input_otp)).setText(LoginApiServer.lastCodeFor("+919812345671"));
        // The code typed is the one the server last sent to this number, so it is accepted.
        click(codePage, R.id.next_button);

        waitForPage(login, "4");
        assertEquals("phone:+919812345671", Util.getUserId());
    }

    @Test
    public void backedOutGoogleSignInLeavesFacebookSignIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View codePage = openCodePage(login, "9812345670");
        ((EditText) codePage.findViewById(R.id.input_otp)).setText(LoginApiServer.lastCodeFor("+919812345670"));
        click(codePage, R.id.next_button);
        // The profile page "4" appears only after the code has been checked.
        View profilePage = waitForPage(login, "4");

        click(profilePage, R.id.login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled result with no data must leave the activity open and the other sign-in
        // button visible.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, profilePage.findViewById(R.id.login_facebook).getVisibility());
        assertFalse(login.isFinishing());

        click(profilePage, R.id.login_facebook);
        signIn = shadowOf(login).getNextStartedActivityForResult();
        // The second sign-in is started with request code 64206, and its result is returned
        // against the intent recorded with it.
        assertEquals(64206, signIn.requestCode);
        // These extras are the identity fields the activity reads from this result: id, email,
        // names, gender and picture address.
        Intent identity = new Intent().putExtra("id", "5521").putExtra("email", "ravi@mail.example")
                .putExtra("first_name", "Ravi").putExtra("last_name", "Iyer").putExtra("gender", "male")
                .putExtra("picture", "http://pictures.example/5521.png");
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, identity);
        // Saving the sign-in finishes later, so the test waits for the activity to finish before
        // reading preferences.
        waitUntilFinishing(login);

        assertEquals(902, shadowOf(login).getResultCode());
        // The sign-in id and first name end up in the private "login" preferences file.
        SharedPreferences prefs = login.getSharedPreferences("login", Context.MODE_PRIVATE);
        assertEquals("5521", prefs.getString("facebook_user_id", null));
        assertEquals("Ravi", prefs.getString("first_name", null));
    }

    @Test
    public void leavingTheNumberPageAsksAndExitClosesTheApp() {
        List<Activity> started = AppStart.launch();
        MainActivity main = (MainActivity) started.get(0);
        LoginActivity login = (LoginActivity) started.get(1);
        // The welcome button leads to the number page, where a back press asks for confirmation
        // instead of leaving.
        click(login.getSupportFragmentManager().findFragmentByTag("1").getView(), R.id.welcome_start_button);
        ShadowLooper.idleMainLooper();

        login.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(login.isFinishing());
        // The positive button confirms the exit.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(login.isFinishing());
        // 900 is the result code set on this exit; passed to MainActivity, it makes the main
        // screen finish too, so the whole app closes.
        assertEquals(900, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(login.getIntent(), 900, null);
        assertTrue(main.isFinishing());
    }

    /** From the welcome page: the number, the texted code as the person reads and types it, then Google as this person. */
    public static void signUpWithGoogle(LoginActivity login, String phone, String givenName, String familyName) throws Exception {
        // The number is entered and confirmed, then the code the server last sent to the full
        // number is typed.
        View codePage = openCodePage(login, phone);
        ((EditText) codePage.findViewById(R.id.input_otp)).setText(LoginApiServer.lastCodeFor("+91" + phone));
        click(codePage, R.id.next_button);
        click(waitForPage(login, "4"), R.id.login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // The Google sign-in must be started with request code 911, and the account result carries
        // its id, email and both name parts.
        assertEquals(911, signIn.requestCode);
        Intent account = new Intent().putExtra("id", "1047").putExtra("email", "asha@mail.example")
                .putExtra("givenName", givenName).putExtra("familyName", familyName);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        // Finishing comes after the account is saved, which happens after the result arrives.
        waitUntilFinishing(login);
    }

    /** From the welcome page: types the number, confirms it, and gives the code page. */
    private static View openCodePage(LoginActivity login, String phone) throws Exception {
        FragmentManager pages = login.getSupportFragmentManager();
        click(pages.findFragmentByTag("1").getView(), R.id.welcome_start_button);
        // Idling commits the page change, so the lookup of tag "2" below finds the number page.
        ShadowLooper.idleMainLooper();
        View numberPage = pages.findFragmentByTag("2").getView();
        ((EditText) numberPage.findViewById(R.id.input_number)).setText(phone);
        click(numberPage, R.id.next_button);
        ShadowLooper.idleMainLooper();
        // Pressing next on the number page shows the confirmation dialog under "fragment"; its
        // proceed button requests the code, and the code page comes only after the reply.
        click(pages.findFragmentByTag("fragment").getView(), R.id.proceed);
        return waitForPage(login, "3");
    }

    /**
     * Polls until the page's fragment exists and has a view, since a fragment can be added before
     * its view is created, then returns that view.
     */
    private static View waitForPage(LoginActivity login, final String page) throws Exception {
        final FragmentManager pages = login.getSupportFragmentManager();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.findFragmentByTag(page) != null && pages.findFragmentByTag(page).getView() != null;
            }
        });
        return pages.findFragmentByTag(page).getView();
    }

    /**
     * Polls until the activity has called finish, which for these flows happens only after a
     * server reply.
     */
    private static void waitUntilFinishing(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void click(View page, int id) {
        // performClick returns true only when the view has a click listener, so a view with
        // nothing attached fails the test here.
        assertTrue(page.findViewById(id).performClick());
    }

    /**
     * The tag "fragment" is also used by the confirmation dialog, so the wait is for the fragment
     * under it to be a MissedCallWarningDialog, not just for any fragment.
     */
    private static MissedCallWarningDialog missedCallDialog(LoginActivity login) throws Exception {
        final FragmentManager fragments = login.getSupportFragmentManager();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragments.findFragmentByTag("fragment") instanceof MissedCallWarningDialog;
            }
        });
        return (MissedCallWarningDialog) fragments.findFragmentByTag("fragment");
    }
}
