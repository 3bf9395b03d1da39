/*
 * Checks a new user's first launch: AppStart.launch returns the started activities in order and
 * records their request codes in AppStart.requestCodes.
 */
package com.zensadex.wildfire;

import android.app.Activity;

import com.zensadex.wildfire.fragments.LoginWelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsSentFromMainActivityToTheFirstLoginPage() {
        List<Activity> started = AppStart.launch();

        assertTrue(started.get(0) instanceof MainActivity);
        // The first recorded request code, from MainActivity starting the next screen, is 901.
        assertEquals(901, (int) AppStart.requestCodes.get(0));
        LoginActivity login = (LoginActivity) started.get(1);
        // The first login page is added under the fragment tag "1".
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("1") instanceof LoginWelcomeFragment);
    }
}
