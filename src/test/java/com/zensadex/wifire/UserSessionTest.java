/*
 * Checks the RADIUS password fetch and reset. setUp clears old reset requests, seeds the
 * radiusUsers entry for the user id, sets the user and makes AsyncTask work run inline.
 * getWiFirePassword reads the stored password. resetWiFirePassword writes a request with the
 * username under requests/radiusPasswordResets. When the test sets that request's status, the
 * listener gets the new password on "done" or null on "failed", and the request is removed either
 * way.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.interfaces.RadiusPasswordListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private Context context;
    private DatabaseReference resets;
    /**
     * Records each delivered password in order, so the last entry is the latest result.
     */
    private final List<String> passwords = new ArrayList<>();
    private final RadiusPasswordListener listener = new RadiusPasswordListener() {
        @Override
        public void onPasswordFetched(String password) {
            passwords.add(password);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so idling the main looper is all each step
        // needs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        resets = WiFireStore.rootRef.child("requests").child("radiusPasswordResets");
        // Clearing old requests ensures the first child read later belongs to this test.
        resets.removeValue();
        // The key is the user id that the details set below produce: country code "91" joined to
        // the phone number, plus "@wifire".
        WiFireStore.rootRef.child("radiusUsers").child("919876543210@wifire").setValue("first-pass");
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pending reset requests, as the server sees them. */
    private DataSnapshot resetRequests() {
        // A one-element array lets the anonymous listener pass the snapshot back; it stays null if
        // the event has not fired by the time idle returns.
        final DataSnapshot[] value = new DataSnapshot[1];
        resets.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    @Test
    public void passwordIsReadAndADoneResetDeliversTheNewOne() {
        WiFireMaster.getWiFirePassword(context, listener);
        idle();
        assertEquals("first-pass", passwords.get(passwords.size() - 1));

        WiFireMaster.resetWiFirePassword(context, listener);
        idle();
        // setUp cleared all requests, so the first child is the one this reset wrote.
        DataSnapshot request = resetRequests().getChildren().iterator().next();
        assertEquals("919876543210@wifire", request.child("username").getValue());

        // The new password is written before the status, so when "done" is handled the read
        // already returns "second-pass".
        WiFireStore.rootRef.child("radiusUsers").child("919876543210@wifire").setValue("second-pass");
        request.getRef().child("status").setValue("done");
        idle();

        assertEquals("second-pass", passwords.get(passwords.size() - 1));
        // A null value shows the handled request was removed from the database.
        assertNull(resetRequests().getValue());
    }

    @Test
    public void resetTheServerRefusesGivesNoPassword() {
        WiFireMaster.resetWiFirePassword(context, listener);
        idle();
        // Discards anything delivered so far, so only the outcome of the refused reset is counted.
        passwords.clear();

        resetRequests().getChildren().iterator().next().getRef().child("status").setValue("failed");
        idle();

        // The refusal is delivered exactly once, and as null.
        assertEquals(1, passwords.size());
        assertNull(passwords.get(0));
        assertNull(resetRequests().getValue());
    }
}
