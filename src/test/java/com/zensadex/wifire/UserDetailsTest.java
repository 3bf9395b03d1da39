/*
 * Checks WiFire.setUserDetails, which takes name, phone, e-mail and country code. Valid details go
 * to the private "user_details" preferences, and WiFireMaster.getWiFireUserId then builds an id
 * from them. Each invalid input throws WiFireException and leaves isUserSet false.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensadex.wifire.core.WiFireException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void validUserIsStored() {
        // E-mail is the third argument and the country code the fourth, given without a plus sign.
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", "asha@mail.test", "91");

        SharedPreferences details = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
        assertTrue(WiFire.getInstance().isUserSet());
        assertEquals("Asha Rao", details.getString("displayName", null));
        // The country code passed as "91" is stored with a leading "+".
        assertEquals("+91", details.getString("countryCode", null));
        assertEquals("9876543210", details.getString("phoneNumber", null));
        // The id joins the country code without its plus, the phone number and the "@wifire"
        // suffix: "91" + "9876543210" gives "919876543210@wifire".
        assertEquals("919876543210@wifire", WiFireMaster.getWiFireUserId(context));
    }

    @Test
    public void blankNameIsRejected() {
        // A name of a single space counts as blank, and null is accepted as the e-mail here, so
        // only the name can cause the rejection.
        WiFireException e = assertThrows(WiFireException.class,
                () -> WiFire.getInstance().setUserDetails(" ", "9876543210", null, "91"));
        assertEquals("Invalid phone number", e.getMessage());
        assertFalse(WiFire.getInstance().isUserSet());
    }

    @Test
    public void phoneWithCountryCodeOrTooShortIsRejected() {
        // A number that already carries "+91 " is rejected, and so is one of three digits; after
        // both attempts no user is set.
        assertThrows(WiFireException.class, () -> WiFire.getInstance().setUserDetails("Asha", "+91 9876543210", null, "91"));
        assertThrows(WiFireException.class, () -> WiFire.getInstance().setUserDetails("Asha", "123", null, "91"));
        assertFalse(WiFire.getInstance().isUserSet());
    }

    @Test
    public void invalidEmailIsRejected() {
        // An e-mail with no "@" is rejected even when the name and phone are valid.
        WiFireException e = assertThrows(WiFireException.class,
                () -> WiFire.getInstance().setUserDetails("Asha", "9876543210", "asha-at-mail", "91"));
        assertEquals("Invalid e-mail", e.getMessage());
        assertFalse(WiFire.getInstance().isUserSet());
    }
}
