/*
 * Checks that every entry point of the SDK refuses work with the same error when the app's key is
 * not accepted, even after user details are set. The test calls sync, login priming, logout
 * priming and the listener-based automatic login, and collects each reported exception in one
 * shared list. It also calls the direct automatic login, which throws instead of reporting. After
 * the main looper runs, the test expects exactly four reported refusals, each with code 22 and the
 * unauthenticated message. It also expects the sync flag to stay false and no activity to be
 * launched.
 */
package com.zensadex.wifire;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.interfaces.AutoLoginListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * What stands behind the SDK's key check: the app's key is refused, so each of these stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFireTest {

    private Context context;
    /**
     * Receives each refusal from the callbacks. It is never cleared, so it relies on JUnit
     * creating a new test instance for each test.
     */
    private final List<WiFireException> refusals = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // User details are set first, so the refusals below come from the key check and not from a
        // missing user.
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
    }

    @Test
    public void syncAutomaticAndPrimeLoginRefuseAsUnauthenticated() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        WiFire.getInstance().enableSync(refusals::add);
        WiFireMaster.primeLogin(context, refusals::add);
        WiFireMaster.primeLogout(context, refusals::add);
        WiFireMaster.startAutomaticLogin(activity, AutoLoginListener.LoginType.GENERIC, null, new AutoLoginListener() {
            @Override
            public void onLoginStarted(boolean started, LoginType loginType) {
                // A started login adds null. The loop below then fails on null.getErrorCode(), so
                // any login that starts fails the test.
                refusals.add(null);
            }

            @Override
            public void onLoginComplete(WiFireException exception, LoginType loginType, HashMap<String, Object> data) {
                refusals.add(exception);
            }
        });
        // The direct call throws rather than reporting through a listener, so it is kept apart
        // from the four listed refusals.
        WiFireInitException direct = assertThrows(WiFireInitException.class,
                () -> WiFire.getInstance().startAutomaticLogin(activity));

        // Runs callbacks posted to the main thread, so the listeners have reported before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The four come from enableSync, primeLogin, primeLogout and onLoginComplete. The thrown
        // exception is checked separately.
        assertEquals(4, refusals.size());
        for (WiFireException refusal : refusals) {
            assertEquals(22, refusal.getErrorCode());
            assertEquals("WiFire is unauthenticated", refusal.getMessage());
        }
        assertEquals(22, direct.getErrorCode());
        // A refused sync must not leave the "sync_running" preference set.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_running", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
