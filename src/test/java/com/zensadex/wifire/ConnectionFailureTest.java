package com.zensadex.wifire;

import android.content.Context;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.util.ConnectionErrors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFailureTest {

    private WiFireException failure;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        WiFire.instance = null;
        WiFire.initialise(context, context.getString(com.zensadex.wildfire.R.string.wifire_sdk_key));
    }

    @After
    public void tearDown() {
        WiFire.connectionListener = null;
    }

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
        WifiConnector.reportFailure(ConnectionErrors.ERROR_MESSAGES.get(code), code);

        assertEquals(103, failure.getErrorCode());
        assertEquals("Incorrect password", failure.getMessage());
    }
}
