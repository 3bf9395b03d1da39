/*
 * Extracts a numeric one-time code from incoming SMS and passes it to the rest of the app as a
 * local broadcast. onReceive accepts both the received and the deliver telephony actions, rebuilds
 * the message parts from the pdus extra and joins their bodies in order. It then runs extractOtp
 * on the joined text, and a match is sent as the otp extra of an otpReceived intent through
 * LocalBroadcastManager.
 */
package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.zensadex.wifire.core.WiFireLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {
    final SmsManager smsManager = SmsManager.getDefault();

    public SMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")
                || intent.getAction().equals("android.provider.Telephony.SMS_DELIVER")) {
            final Bundle bundle = intent.getExtras();

            if (bundle != null) {

                // Without a pdus extra there are no message parts to read, so the broadcast is
                // ignored.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj == null) {
                    return;
                }
                SmsMessage[] messages = new SmsMessage[pdusObj.length];
                // From KitKat on, the platform helper parses the parts; if it throws, the whole
                // broadcast is dropped and only an error is logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    } catch (Exception e) {
                        WiFireLogger.error("Failed to read SMS using getMessagesFromIntent");
                        return;
                    }
                } else {
                    for (int i = 0; i < pdusObj.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                        messages[i].getDisplayOriginatingAddress();
                    }
                }
                if (pdusObj.length > 0) {
                    // Bodies are joined before matching so that a code split across the parts of a
                    // multi-part SMS is still found.
                    StringBuilder smsBody = new StringBuilder();
                    for (int i = 0; i < pdusObj.length; i++) {
                        smsBody.append((messages[i]).getMessageBody());
                    }
                    String otp = extractOtp(smsBody.toString());
                    if (otp != null) {
                        broadcastOtp(otp, context);
                    }
                }
            }
        }
    }

    /**
     * Returns the first standalone run of 4 to 8 digits, or null if there is none. For "Your code
     * is 483920." it returns "483920", while a 10-digit run such as "1234567890" gives no match
     * because the word boundaries must sit directly around 4 to 8 digits.
     */
    public static String extractOtp(String message) {
        String otp = null;
        Pattern pattern = Pattern.compile("\\b\\d{4,8}\\b");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            try {
                otp = matcher.group();
                otp = otp.trim();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return otp;
    }

    private static void broadcastOtp(String otp, Context context) {
        // The broadcast stays inside the app process, and only receivers registered for the
        // otpReceived action get the code.
        Intent i = new Intent("otpReceived");
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        i.putExtra("otp", otp);
        broadcaster.sendBroadcast(i);
    }
}
