/*
 * Checks the login engine download. The published version sits at loginEngineVersion under
 * WiFireStore.rootRef, and the engine JSON is uploaded as loginEngine.json to the Firebase Storage
 * of the app named "WiFireSDK". forceLoginEngineUpdate and checkLoginEngine report through
 * OnCompletionListener, where null means success. They save the version in default preferences and
 * the scripts where AutoLoginManager.loadScript finds them. setUp publishes version 7 before every
 * test.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.FirebaseStorage;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.OnCompletionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScriptDatabaseTest {

    private Context context;
    /**
     * Collects every completion, nulls included, so the list's size shows how many times the
     * listener was called.
     */
    private final List<WiFireException> results = new ArrayList<>();
    private final OnCompletionListener listener = new OnCompletionListener() {
        @Override
        public void onComplete(WiFireException exception) {
            results.add(exception);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WiFireStore.rootRef.child("loginEngineVersion").setValue(7L);
    }

    /**
     * Uploads the JSON as UTF-8 bytes; it has to be in place before the update call, which
     * downloads it.
     */
    private void publishEngine(String json) {
        FirebaseStorage.getInstance(FirebaseApp.getInstance("WiFireSDK")).getReference()
                .child("loginEngine.json").putBytes(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void forcedUpdateStoresThePublishedScriptsStillEncrypted() {
        // The login_engine value is three Base64 parts separated by colons, and it is stored as
        // given.
        publishEngine("{\"login_engine\": \"c2NyaXB0:bWFj:Ym9keQ==\"}");

        WiFireMaster.forceLoginEngineUpdate(context, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertNull(results.get(0));
        // The published 7L comes back from preferences as the float 7, with a delta of 0 so the
        // match must be exact; the default of 0 would show nothing was saved.
        assertEquals(7f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("login_engine_version", 0), 0);
        // Stored, but unreadable without the SDK's blank key
        assertEquals("", AutoLoginManager.loadScript(context, "login_engine"));
    }

    @Test
    public void checkWithTheEngineUpToDateCompletes() {
        // Sets the published version equal to the one already held, so the check finds nothing
        // newer.
        WiFireStore.rootRef.child("loginEngineVersion").setValue(WiFireStore.getLoginConfig(context).getVersion());

        WiFireStore.checkLoginEngine(context, false, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void updateFailsWhenTheEngineCannotBeDownloadedOrThereIsNoInternet() {
        // A body that is not JSON makes the first update fail with a non-null exception once the
        // looper runs.
        publishEngine("not json");
        WiFireMaster.forceLoginEngineUpdate(context, listener);
        shadowOf(Looper.getMainLooper()).idle();

        // With no active network the second update fails at once; no idle follows, yet its result
        // is already counted in the assertion below.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WiFireMaster.forceLoginEngineUpdate(context, listener);

        assertEquals(2, results.size());
        assertNotNull(results.get(0));
        assertEquals("No internet access", results.get(1).getMessage());
        // Null shows that neither failed update stored a script.
        assertNull(AutoLoginManager.loadScript(context, "login_engine"));
    }
}
