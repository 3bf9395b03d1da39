/*
 * Checks that WaniService.startLogin reports failure when the encryption certificate is missing.
 * setUp empties the captive configs, sets the user and connects to "Cafe Corner". startLogin only
 * records a service start. The test fetches that intent, runs onHandleIntent itself and idles the
 * main looper to deliver the result, then expects code 65 with "Request failed".
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.WaniListener;
import com.zensadex.wildfire.LoggedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WANI login on a captive portal, as the SDK's automatic login starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WaniServiceTest {

    private Context context;
    /**
     * Holds either "success" or the error code and message joined by a space, so one assertion
     * checks both.
     */
    private String result;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AutoLoginManager.captiveConfigs = new ArrayList<>();
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        LoggedInUser.connectTo("Cafe Corner");
    }

    @Test
    public void loginWithoutTheEncryptionCertificateReportsAFailure() {
        WaniService.startLogin(context, null, new WaniListener() {
            @Override
            public void onSuccess(WaniAction action, String paymentUrl) {
                result = "success";
            }

            @Override
            public void onFailure(WiFireException exception, WaniAction action) {
                result = exception.getErrorCode() + " " + exception.getMessage();
            }
        });

        // The system runs the service; its result reaches the main thread before the service is stopped
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services but does not run them, so the test builds the
        // service from the recorded intent.
        IntentServiceController<WaniService> service = Robolectric.buildIntentService(WaniService.class, started).create();
        service.get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        assertEquals("65 Request failed", result);
    }
}
