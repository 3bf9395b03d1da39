// Stand-in for the phone network's SMS delivery used by the login and number-verification API stand-ins: it keeps
// each text sent to a number and hands it to a listener that delivers it to the device (the app receives it as an
// SMS_RECEIVED broadcast, which the SDK's SMSReceiver turns into the local "otpReceived").
package servers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SmsCenter {

    /** Delivers a text to the device that holds the number. */
    public interface Listener {
        void onSms(String to, String text);
    }

    private static final Map<String, String> lastTexts = new ConcurrentHashMap<>();
    private static volatile Listener listener;

    private SmsCenter() {
    }

    public static void setListener(Listener smsListener) {
        listener = smsListener;
    }

    static void send(String to, String text) {
        lastTexts.put(to, text);
        Listener current = listener;
        if (current != null) {
            current.onSms(to, text);
        }
    }

    /** The last text sent to the number, or null. */
    public static String lastTextTo(String number) {
        return lastTexts.get(number);
    }
}
