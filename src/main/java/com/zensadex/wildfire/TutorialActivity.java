/*
 * Pairs a four-page ViewPager with a TutorialPagerAdapter that maps each position to a tutorial
 * fragment. A page listener and the next button both read the current position against PAGE_COUNT,
 * so the button's label and what a click does agree on which page is the last one.
 */
package com.zensadex.wildfire;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zensadex.wildfire.fragments.Tutorials.TutAddNetwork;
import com.zensadex.wildfire.fragments.Tutorials.TutDataBoost;
import com.zensadex.wildfire.fragments.Tutorials.TutNavigateNearby;
import com.zensadex.wildfire.fragments.Tutorials.TutVerifiedNetwork;
import com.zensadex.wildfire.utils.Util;

/**
 * Pages through the four tutorial pages. Showing the add-network page sends the local "tut_tag"
 * broadcast that starts its tag animation. The button moves to the next page, and closes the
 * tutorial on the last one.
 */
public class TutorialActivity extends AppCompatActivity {

    /**
     * Both the adapter's switch and the page listener use this position, so the broadcast is sent
     * exactly when the TutAddNetwork page comes into view.
     */
    private static final int PAGE_ADD_NETWORK = 2;
    /**
     * Drives the adapter's count, the offscreen limit and the last-page checks, which all treat
     * PAGE_COUNT - 1 (here 3) as the final page.
     */
    private static final int PAGE_COUNT = 4;

    ViewPager tutorialPager;
    TextView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        tutorialPager = (ViewPager) findViewById(R.id.tutorial_pager);
        nextButton = (TextView) findViewById(R.id.tutorial_next_button);

        tutorialPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        // With a limit of 4 on each side, every one of the four pages stays created while paging,
        // so no page is rebuilt when the user comes back to it.
        tutorialPager.setOffscreenPageLimit(PAGE_COUNT);
        tutorialPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This runs on every selection of page 2, so swiping away and back sends the
                // broadcast again.
                if (position == PAGE_ADD_NETWORK) {
                    LocalBroadcastManager.getInstance(TutorialActivity.this).sendBroadcast(new Intent("tut_tag"));
                }
                // For example, position 3 shows tutorial_done, while positions 0 to 2 show
                // tutorial_next.
                nextButton.setText(position == PAGE_COUNT - 1 ? R.string.tutorial_done : R.string.tutorial_next);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On page 2 the check 2 < 3 holds and the pager moves to page 3. On page 3 the
                // activity finishes instead.
                if (tutorialPager.getCurrentItem() < PAGE_COUNT - 1) {
                    tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
                } else {
                    finish();
                }
            }
        });
    }

    public void showSnackBar(String message) {
        Util.snackBar(message, this, null);
    }

    class TutorialPagerAdapter extends FragmentPagerAdapter {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return TutVerifiedNetwork.newInstance();
                case 1:
                    return TutNavigateNearby.newInstance();
                case PAGE_ADD_NETWORK:
                    return TutAddNetwork.newInstance();
                // Covers position 3 and any other value outside 0 to 2.
                default:
                    return TutDataBoost.newInstance();
            }
        }
    }
}
