/*
 * Shows a tutorial page with three sample WiFi rows and an animated hand that keeps tapping the
 * first row. onCreateView fills in the rows and schedules startAnimation. Each time the hand
 * animation ends, it clicks the verified row, shrinks the hand and queues the next pass, and
 * releaseView later undoes the press and the shrink. The fields hand, verifiedView and moveHand
 * are shared by both runnables and the listeners, so onCreateView must set them before the first
 * posted run fires.
 */
package com.zensadex.wildfire.fragments.Tutorials;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.TutorialActivity;

public class TutVerifiedNetwork extends Fragment {

    Context mContext;
    ImageView hand;
    View verifiedView;
    Animation moveHand;

    /**
     * The null checks make a run do nothing unless onCreateView has already assigned both hand and
     * moveHand.
     */
    Runnable startAnimation = new Runnable() {
        @Override
        public void run() {
            if(hand != null && moveHand != null) {
                hand.startAnimation(moveHand);
            }
        }
    };

    /**
     * Undoes one tap: clears the pressed state set by the click listener and returns the hand to
     * full size after onAnimationEnd shrank it to 0.85. isAdded skips this once the fragment has
     * left its activity.
     */
    Runnable releaseView = new Runnable() {
        @Override
        public void run() {
            if(isAdded() && verifiedView != null) {
                verifiedView.setPressed(false);
                hand.setScaleX(1f);
                hand.setScaleY(1f);
            }
        }
    };

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment from
     * saved state.
     */
    public TutVerifiedNetwork() {}

    /**
     * Attaches an empty argument Bundle, and nothing in this class reads it.
     */
    public static TutVerifiedNetwork newInstance() {
        TutVerifiedNetwork fragment = new TutVerifiedNetwork();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_tut_verified_network, container, false);
        mContext = getContext();

        LinearLayout networkContainer = (LinearLayout) rootView.findViewById(R.id.tut_network_container);
        // Tint for row 0's icon; SRC_ATOP paints this color only over the icon's opaque pixels, so
        // the flame keeps its shape.
        final int wifiColor = Color.parseColor("#BB65A9");
        ColorFilter wifiFilter = new PorterDuffColorFilter(wifiColor, PorterDuff.Mode.SRC_ATOP);

        verifiedView = networkContainer.findViewById(R.id.tut_wifi_verified);
        // A click shows the row as pressed, and releaseView clears it 250 ms later; the animation
        // goes through this same path via performClick.
        verifiedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifiedView.setPressed(true);
                new Handler().postDelayed(releaseView, 250);
            }
        });

        // Assumes the container's first three children are WiFi rows that hold all five ids looked
        // up below; fewer children or a missing view makes these calls throw.
        for(int i=0;i<3;i++) {
            View wifiApView = networkContainer.getChildAt(i);
            TextView ssidText = (TextView) wifiApView.findViewById(R.id.wifi_ssid);
            TextView subText = (TextView) wifiApView.findViewById(R.id.wifi_extra);
            ImageView secureIndicator = (ImageView) wifiApView.findViewById(R.id.secure_indicator);
            ImageView icon = (ImageView) wifiApView.findViewById(R.id.wifi_icon);
            View divider = wifiApView.findViewById(R.id.divider);
            // The cast requires the host activity to be a TutorialActivity; only the snack bar
            // listeners of rows 1 and 2 use it.
            final TutorialActivity tutorialActivity = (TutorialActivity) getActivity();

            // Row 0 is the verified entry the hand taps, row 1 shows the secure indicator, and row
            // 2 hides its divider; rows 1 and 2 answer a tap with a snack bar.
            switch(i) {
                case 0:
                    ssidText.setText("Your favourite café");
                    subText.setText("Public WiFi verified by WiFire");
                    subText.setVisibility(View.VISIBLE);
                    secureIndicator.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.ic_wifire_flame_icon_small);
                    icon.setColorFilter(wifiFilter);
                    divider.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    ssidText.setText("The fast WiFi next door");
                    subText.setText("Good neighbours don’t hack each other");
                    subText.setVisibility(View.VISIBLE);
                    secureIndicator.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    wifiApView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tutorialActivity.showSnackBar("Thou shalt not hack thy neighbour's wifi");
                        }
                    });
                    break;
                case 2:
                    ssidText.setText("That shady network");
                    subText.setText("Don't even think about it");
                    subText.setVisibility(View.VISIBLE);
                    secureIndicator.setVisibility(View.GONE);
                    divider.setVisibility(View.INVISIBLE);
                    wifiApView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tutorialActivity.showSnackBar("Insecure public WiFi can be risky, you have been warned");
                        }
                    });
                    break;
            }
        }

        hand = (ImageView) rootView.findViewById(R.id.hand);
        moveHand = AnimationUtils.loadAnimation(mContext, R.anim.move_hand);
        moveHand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            // Runs after each pass. The click presses the row and the 0.85 scale mimics a finger
            // press, and releaseView restores both 250 ms later, well before the next pass 2000 ms
            // on. Once the fragment is no longer added, no new pass is queued and the loop stops.
            @Override
            public void onAnimationEnd(Animation animation) {
                verifiedView.performClick();
                hand.setScaleX(0.85f);
                hand.setScaleY(0.85f);
                if(isAdded())
                    new Handler().postDelayed(startAnimation, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The first pass starts one second after the view is built; later passes are chained from
        // onAnimationEnd.
        new Handler().postDelayed(startAnimation, 1000);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
