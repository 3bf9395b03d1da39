/*
 * Checks the recorded-login store on a Robolectric application. A name starts with no saved login.
 * addData and setRedirectUrl then store the steps, the URLs and a redirect, and getSavedLogin
 * returns them as JSON text. A second addData for the same name must replace the steps, keep the
 * redirect and leave a single row, so the order addData, setRedirectUrl, addData is what the test
 * depends on.
 */
package com.zensadex.wildfire.databaseHelper;

import com.zensadex.wildfire.models.RecordedLoginItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RecordedLoginDBTest {

    @Test
    public void aLoginIsStoredReadAndRecordedAgainOverTheSameNetwork() throws Exception {
        RecordedLoginDB db = new RecordedLoginDB(RuntimeEnvironment.getApplication());
        // Before anything is added, getSavedLogin answers with null rather than an empty item.
        assertNull(db.getSavedLogin("Cafe"));

        JSONArray login = new JSONArray("[[{\"tag\":\"input\",\"name\":\"phone\",\"value\":\"9876543210\"}]]");
        JSONArray urls = new JSONArray("[\"http://portal.local/login\"]");
        db.addData("Cafe", login, urls);
        db.setRedirectUrl("Cafe", "http://portal.local/login");
        RecordedLoginItem item = db.getSavedLogin("Cafe");
        // The arrays are compared through JSONArray.toString(), so the item hands back the
        // serialized text, not the arrays themselves.
        assertEquals(login.toString(), item.getLoginData());
        assertEquals(urls.toString(), item.getUrl());
        assertEquals("http://portal.local/login", item.getRedirectUrl());

        // Recording again replaces the steps and keeps one row and its redirect
        JSONArray again = new JSONArray("[[{\"tag\":\"button\",\"event\":\"click\"}]]");
        db.addData("Cafe", again, urls);
        assertEquals(again.toString(), db.getSavedLogin("Cafe").getLoginData());
        assertEquals("http://portal.local/login", db.getSavedLogin("Cafe").getRedirectUrl());
        assertEquals(1, db.getAllNetworks().size());
        db.closeDB();
    }
}
