/*
 * Checks MainActivity's profile page for a logged-in user. Before launch, setUp gives the user one
 * earned badge in Firebase and two completed Branch actions. One test reads the header and the
 * badge grid and opens a badge's dialog. Another adds a badge through FirebaseHelper and follows
 * the unlock dialog's share button to the view intent it starts. The third writes a network to
 * Firebase, then pauses and resumes the activity to see it on the networks card.
 */
package com.zensadex.wildfire.fragments;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.LoggedInUser;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.BadgeItem;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import io.branch.referral.Branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A10: the profile tab: who the user is, Wi-Points, the prime badge and the badges earned. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Launched fresh by setUp for every test; all view lookups go through it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        LoggedInUser.logIn();
        // `setValue` replaces the whole list, so each test starts with exactly ["saviour"].
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("earnedBadges").setValue(Arrays.asList("saviour"));
        Branch branch = Branch.getInstance(RuntimeEnvironment.getApplication());
        branch.setIdentity(LoggedInUser.UID);
        // The balance is read before and after two completed actions, and must rise by exactly 2,
        // one per action.
        int credits = branch.getCredits();
        branch.userCompletedAction("added_my_network");
        branch.userCompletedAction("shared_network");
        assertEquals(credits + 2, branch.getCredits());
        // Launched last, so the page loads the badge and credits written above.
        main = LoggedInUser.launchMainOn(MainActivity.PAGE_PROFILE);
    }

    @Test
    public void profileShowsTheUserPointsAndEarnedBadges() {
        View header = main.findViewById(R.id.profile_header);
        assertEquals("Asha Rao", text(header, R.id.user_name));
        // The phone line is the flag mapped to "+91" in `Util.countryFlags`, a space, then the
        // logged-in phone number.
        assertEquals(Util.countryFlags.get("+91") + " " + LoggedInUser.PHONE, text(header, R.id.phone));
        assertEquals("asha@mail.test", text(header, R.id.user_email));
        // The expected figure is read live from Branch, since setUp only fixes the increase, not
        // the balance.
        int points = Branch.getInstance(RuntimeEnvironment.getApplication()).getCredits();
        assertEquals(points + " Wi-Points", text(header, R.id.points));
        // The badge must be INVISIBLE, not GONE: it keeps its space but is not shown for this
        // user.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.prime_badge).getVisibility());

        RecyclerView grid = main.findViewById(R.id.badge_holder);
        // Measuring and laying out the grid in a 1080x1920 box makes the RecyclerView create its
        // child views; without it `getChildAt(0)` would be null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // The grid holds 8 items although the user has earned one, so it lists badges beyond those
        // earned.
        assertEquals(8, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        // Idling lets the click's dialog be shown before `getLatestDialog` is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog badge = ShadowDialog.getLatestDialog();
        assertEquals(BadgeItem.getBadges().get("saviour").getName(), text(badge.getWindow().getDecorView(), R.id.badge_name));
    }

    @Test
    public void newBadgeIsSavedAndItsUnlockPopupSharesALink() {
        // Both effects are checked after idling: the saved list and the unlock dialog.
        FirebaseHelper.addBadgeForUser("first_connect");
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> user = (Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID);
        // The new badge is appended after the existing one, not put in its place.
        assertEquals(Arrays.asList("saviour", "first_connect"), user.get("earnedBadges"));
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals(BadgeItem.getBadges().get("first_connect").getName(), text(unlock.getWindow().getDecorView(), R.id.title));

        unlock.findViewById(R.id.twitter_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click may start other activities first; the loop skips them until a VIEW intent. If
        // none is found, tweet is null and the next line throws.
        Intent tweet = shadowOf(main).getNextStartedActivity();
        while (tweet != null && !Intent.ACTION_VIEW.equals(tweet.getAction()))
            tweet = shadowOf(main).getNextStartedActivity();
        assertEquals("twitter.com", tweet.getData().getHost());
        // The data string doubles as the failure message, so a mismatch shows the whole link.
        assertTrue(tweet.getDataString(), tweet.getDataString().contains("wildfire://share"));
    }

    @Test
    public void networkSavedMeanwhileShowsOnTheCardWhenTheUserComesBack() {
        // The network is written under "-Khome" and listed in the user's myNetworks, both after
        // the page has already loaded.
        HotSpot home = new HotSpot();
        home.setSsid("HomeNet");
        home.setL(Arrays.asList(12.97, 77.59));
        home.setOwner(LoggedInUser.UID);
        App.userNetworks.child("-Khome").setValue(home);
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("myNetworks").setValue(Arrays.asList("-Khome"));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume mimic the user leaving and returning; the card must show the new
        // network after the resume and a looper idle.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout card = main.findViewById(R.id.my_networks_list);
        assertEquals("HomeNet", text(card.getChildAt(0), R.id.my_network_name));
    }

    /**
     * The cast throws ClassCastException if the view found under id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
