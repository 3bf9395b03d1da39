/*
 * Checks that a Wi-Fi disable reason reaches the static WiFire.connectionListener as a
 * WiFireException. ConnectionErrors turns the reason into an SDK code and looks up its message,
 * and WifiConnector.reportFailure hands both to the listener. The listener has to be installed
 * before reportFailure runs.
 */
package com.zensadex.wifire;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.util.ConnectionErrors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFailureTest {

    /**
     * Set only by onFailure; if the listener is never called it stays null and the assertions fail
     * with a NullPointerException.
     */
    private WiFireException failure;

    @Test
    public void wrongPasswordReasonReachesTheListenerAsCode103() {
        WiFire.connectionListener = new ConnectionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(WiFireException exception) {
                failure = exception;
            }
        };

        // Disable reason 3 is a wrong password
        int code = ConnectionErrors.mapErrorCode(3);
        // The test expects reason 3 to map to code 103 and that code's message to be "Incorrect
        // password".
        WifiConnector.reportFailure(ConnectionErrors.ERROR_MESSAGES.get(code), code);

        assertEquals(103, failure.getErrorCode());
        assertEquals("Incorrect password", failure.getMessage());
    }
}
