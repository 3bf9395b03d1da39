/*
 * Drives the number verification screen end to end. Setup seeds the "login" preferences with a
 * pending number, `open()` launches HostActivity on that screen and waits for its submit button,
 * and each test fills the code field and clicks through `submit()`. The first test relays every
 * text SmsCenter sends back into the app as an incoming-SMS broadcast, so the screen fills in the
 * code itself. The second types a code that differs from the one VerifyApiServer issued. `stopSms`
 * detaches the relay after each test.
 */
package com.zensadex.wildfire.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.LoginVerificationTest;
import com.zensadex.wildfire.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import servers.SmsCenter;
import servers.VerifyApiServer;

import static com.zensadex.wildfire.LoggedInUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HostActivity's number verification screen against the number-verification API stand-in: the number waiting
 * under the "_temp" keys is texted a code, and only a code the API accepts makes it the user's number.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberVerificationFragmentTest {

    /**
     * The national number under test. With "+91" in front it forms the full number the server
     * issues codes for, "+919123456780".
     */
    private static final String phone = "9123456780";

    private SharedPreferences login;

    @Before
    public void numberToVerify() {
        // The screen reads the pending number from these preferences and writes the verified one
        // back to them, so both tests check outcomes through this field.
        login = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
        // Nothing in the app writes the "_temp" keys; they stand for a number given but not yet verified.
        login.edit().clear().putString("country_code_temp", "+91").putString("phone_number_temp", phone).apply();
    }

    /**
     * Runs after every test, so texts sent in a later test are never relayed by a listener left
     * over from this one.
     */
    @After
    public void stopSms() {
        SmsCenter.setListener(null);
    }

    @Test
    public void textedCodeFilledInVerifiesTheNumber() throws Exception {
        // Only this test grants the SMS permissions, since it relies on the screen picking the
        // code out of an incoming text; wrongCodeIsRefused types its code instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        final Context context = RuntimeEnvironment.getApplication();
        // Each text SmsCenter sends is turned into an SMS_RECEIVED broadcast, so the app sees the
        // server's message arrive as an ordinary incoming SMS.
        SmsCenter.setListener(new SmsCenter.Listener() {
            @Override
            public void onSms(String to, final String text) {
                // Posting to the main looper makes the broadcast go out on the main thread,
                // whatever thread onSms is called on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
                        // The "pdus" extra holds an array of encoded messages and "format" names
                        // their encoding, as on a system SMS intent; the sender is fixed and only
                        // the text varies.
                        sms.putExtra("pdus", new Object[]{LoginVerificationTest.deliverPdu("+12125550100", text)});
                        sms.putExtra("format", "3gpp");
                        context.sendBroadcast(sms);
                    }
                });
            }
        });
        final HostActivity host = open();
        final EditText code = (EditText) host.findViewById(R.id.otp);
        // The field only gains text once the relayed SMS has been read, so this wait is what shows
        // the screen picked the code up.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code.getText().length() > 0;
            }
        });
        // The filled code must match the last one issued for "+919123456780", and the screen must
        // still be open before submit.
        assertEquals(VerifyApiServer.lastCodeFor("+91" + phone), code.getText().toString());
        assertFalse(host.isFinishing());

        submit(host);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.isFinishing();
            }
        });
        // After a correct code the screen finishes with result code 914, and the pending values
        // move to the plain "phone_number" and "country_code" keys.
        assertEquals(914, shadowOf(host).getResultCode());
        assertEquals(phone, login.getString("phone_number", null));
        assertEquals("+91", login.getString("country_code", null));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        final HostActivity host = open();
        // Picks a code sure to be wrong: if "0000" was sent the test types "1111", otherwise
        // "0000".
        String sent = VerifyApiServer.lastCodeFor("+91" + phone);
        ((EditText) host.findViewById(R.id.otp)).setText(sent.equals("0000") ? "1111" : "0000");
        submit(host);
        // The error view turning visible is the screen's sign of a refused code.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.otp_error).getVisibility() == View.VISIBLE;
            }
        });
        // Runs any main-looper work still queued after the error shows, so a late finish or
        // preference write would be caught by the asserts below.
        ShadowLooper.idleMainLooper();
        assertFalse(host.isFinishing());
        // The key stays absent because setup cleared the preferences and nothing wrote it.
        assertNull(login.getString("phone_number", null));
    }

    /** Opens the screen as its caller would and waits until the code is sent and can be submitted. */
    private static HostActivity open() throws Exception {
        // The "fragment" extra selects which screen HostActivity hosts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("fragment", HostActivity.FRAGMENT_NUMBER_VERIFICATION);
        // `setup()` takes the activity through create, start and resume before the wait begins.
        final HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        // Both tests read the server's last code right after open returns, so they depend on this
        // wait finishing first.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.otp_submit_button).isEnabled();
            }
        });
        return host;
    }

    private static void submit(Activity host) {
        // `performClick` returns true only when the view has a click listener, so the test fails
        // if the button has none.
        assertTrue(host.findViewById(R.id.otp_submit_button).performClick());
    }
}
