/*
 * Walks from a logged-in MainActivity through the settings menu to TutorialActivity. Each activity
 * is built from the intent the previous one recorded, since Robolectric only records started
 * intents. The test then pages with the next button and checks that the caption changes over time.
 * Finally it checks that the last page's button finishes the activity.
 */
package com.zensadex.wildfire;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void settingsOpenTheTutorialWhichPagesThroughToDone() {
        LoggedInUser.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        // Settings is opened for result, so its intent is taken from the for-result queue rather
        // than the plain one.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.settings_tutorial).performClick();
        Intent tutorialIntent = shadowOf(settings).getNextStartedActivity();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();

        TextView next = tutorial.findViewById(R.id.tutorial_next_button);
        next.performClick();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView caption = tutorial.findViewById(R.id.tut_description);
        assertEquals("Tag a network as \"Home\"...", caption.getText().toString());
        // After five more seconds the caption has moved to its second line, so the caption changes
        // on a timer while the page is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("...or tag it as \"Work\"...", caption.getText().toString());

        next.performClick();
        assertEquals(tutorial.getString(R.string.tutorial_done), next.getText().toString());
        next.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
