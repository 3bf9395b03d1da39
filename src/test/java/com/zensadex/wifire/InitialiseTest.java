/*
 * Checks that WiFire.initialise refuses the app's own key string. The static instance is cleared
 * first, the outcome is delivered through the main looper, and the test expects error code 11 with
 * WiFireStore reporting no login.
 */
package com.zensadex.wifire;

import android.content.Context;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.AuthListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitialiseTest {

    /**
     * Set by onFailure when the looper runs; the assertions would throw on null if the failure
     * were never delivered.
     */
    private WiFireException failure;

    @Test
    public void appKeyIsRefusedAtTheKeyCheck() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes initialise start from no instance, whatever earlier
        // tests set.
        WiFire.instance = null;
        WiFire.initialise(context, context.getString(com.zensadex.wildfire.R.string.wifire_sdk_key), new AuthListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(WiFireException exception) {
                failure = exception;
            }
        });
        shadowOf(context.getMainLooper()).idle();

        assertEquals(11, failure.getErrorCode());
        assertFalse(WiFireStore.isLoggedIn());
    }
}
