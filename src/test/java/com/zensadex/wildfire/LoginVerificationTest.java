/*
 * Checks LoginActivity's phone verification from the confirmation dialog onward, against
 * LoginApiServer and the SmsCenter hook. openCodePage shows ConfirmNumberDialog itself, presses
 * proceed and waits for page "3". From there a test lets SmsCenter's listener deliver the text as
 * a received-SMS broadcast built by deliverPdu, types a wrong code, or rebuilds the code page's
 * view. The SmsCenter listener is static, so stopSms clears it after every test.
 */
package com.zensadex.wildfire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.zensadex.wildfire.dialogFragments.ConfirmNumberDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import servers.LoginApiServer;
import servers.SmsCenter;

import static com.zensadex.wildfire.LoggedInUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The phone step of LoginActivity against the login API stand-in: the number is confirmed in
 * ConfirmNumberDialog, the code comes by SMS or is typed in LoginOtpFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginVerificationTest {

    /**
     * The dialog takes the prefix and the number apart; the stored uid joins them, as in
     * "phone:+919876543210".
     */
    private static final String countryCode = "+91";
    private static final String phone = "9876543210";

    @After
    public void stopSms() {
        // Clearing the static listener keeps this class's SMS delivery out of later tests.
        SmsCenter.setListener(null);
    }

    @Test
    public void numberVerifiedBySmsCodeStoresUidAndRadiusDetails() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The phone network: each text reaches the device as a received SMS a second later.
        SmsCenter.setListener(new SmsCenter.Listener() {
            @Override
            public void onSms(String to, final String text) {
                // The delay puts delivery on the main looper's clock, so the broadcast is sent
                // only when that clock moves one second past the send.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The action and the "pdus" and "format" extras follow the platform's
                        // received-SMS broadcast, so the app's receiver reads it as a real
                        // message.
                        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
                        sms.putExtra("pdus", new Object[]{deliverPdu("+12125550100", text)});
                        sms.putExtra("format", "3gpp");
                        context.sendBroadcast(sms);
                    }
                }, 1000);
            }
        });
        // Opening the code page makes the server send the code, which reaches the listener above.
        LoginActivity activity = openCodePage();

        final SharedPreferences login = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The uid appears only once the delivered code has been checked, so it marks the end of
        // verification.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.getString("uid", null) != null;
            }
        });
        assertEquals("phone:" + countryCode + phone, login.getString("uid", null));
        // The radius values come from the server, so only their presence is checked.
        assertNotNull(login.getString("radius_username", null));
        assertNotNull(login.getString("radius_password", null));
        assertNotNull(login.getString("radius_id", null));
        assertEquals(countryCode, login.getString("country_code", null));
        assertEquals(phone, login.getString("phone_number", null));
        // Page "4" follows a successful verification.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("4"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        LoginActivity activity = openCodePage();
        final FragmentManager fragments = activity.getSupportFragmentManager();
        // lastCodeFor gives the code the server actually sent.
        String code = LoginApiServer.lastCodeFor(countryCode + phone);
        Fragment codePage = fragments.findFragmentByTag("3");
        ((EditText) codePage.getView().findViewById(R.id.input_otp)).setText(code.equals("0000") ? "1111" : "0000");
        codePage.getView().findViewById(R.id.next_button).performClick();

        // A refused code sends the activity back to the number page "2", which is awaited before
        // checking that nothing was stored.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragments.findFragmentByTag("2") != null;
            }
        });
        SharedPreferences login = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        assertNull(login.getString("uid", null));
        assertNull(fragments.findFragmentByTag("4"));
    }

    @Test
    public void codePageWhoseViewWasRebuiltLeavesNoCountdownRunningAfterItIsLeft() throws Exception {
        LoginActivity activity = openCodePage();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment codePage = fragments.findFragmentByTag("3");
        // Detaching and attaching with commitNow destroys and rebuilds the code page's view while
        // keeping the same fragment, so the page has had two views.
        fragments.beginTransaction().detach(codePage).commitNow();
        fragments.beginTransaction().attach(codePage).commitNow();
        // Page 2 is the number page, so this leaves the code page.
        activity.setCurrentPage(2);
        // One full minute on the clock is the countdown's length; the checks then find the number
        // page still shown and the code page no longer attached.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNotNull(fragments.findFragmentByTag("2"));
        assertNull(codePage.getActivity());
    }

    /** Confirms the number in the dialog and waits for the code page. */
    private LoginActivity openCodePage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final FragmentManager fragments = activity.getSupportFragmentManager();
        // Shown under "fragment", the tag the activity itself uses for this dialog.
        ConfirmNumberDialog dialog = ConfirmNumberDialog.newInstance(countryCode, phone);
        dialog.show(fragments, "fragment");
        // Idling creates the dialog's view, which the click below needs.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getView().findViewById(R.id.proceed).performClick());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragments.findFragmentByTag("3") != null;
            }
        });
        return activity;
    }

    /** A GSM SMS-DELIVER PDU carrying the text in the 7-bit default alphabet. */
    public static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // An SMSC length of zero means no service-centre address precedes the message.
        pdu.write(0x00);
        // First octet of the message itself, marking it as an SMS-DELIVER.
        pdu.write(0x04);
        String digits = from.replace("+", "");
        // The sender length counts digits, not octets: "+12125550100" gives 11.
        pdu.write(digits.length());
        // 0x91 is the type-of-address octet for an international number.
        pdu.write(0x91);
        // An odd digit count gets an F filler, so the digits always pair up.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written with its digits swapped as semi-octets: "12" becomes 0x21, and
            // the final "0F" becomes 0xF0.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier zero, then data coding scheme zero, which selects the 7-bit default
        // alphabet.
        pdu.write(0x00);
        pdu.write(0x00);
        // Seven fixed octets fill the service-centre timestamp field.
        for (int octet : new int[]{0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00}) {
            pdu.write(octet);
        }
        // The user-data length counts characters (septets), not the packed octets written after
        // it.
        pdu.write(text.length());
        int bits = 0;
        int pending = 0;
        // Only the low seven bits of each char are used; they go onto pending above the bits
        // already held, and each full low octet is written out. "hi": 0x68 takes bits 0 to 6, 0x69
        // shifted by 7 gives 0x34E8, 0xE8 is written, 0x34 is left with 6 bits.
        for (char c : text.toCharArray()) {
            pending |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(pending & 0xff);
                pending >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits make up a last, partly filled octet; in the "hi" case that is 0x34.
        if (bits > 0) {
            pdu.write(pending & 0xff);
        }
        return pdu.toByteArray();
    }
}
