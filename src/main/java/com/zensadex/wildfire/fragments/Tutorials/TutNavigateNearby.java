/*
 * Plays a demo of navigating to a nearby place and fills in a list of three sample places. A hand
 * image repeatedly animates toward the nearestPlace row and clicks it. Each click presses the row
 * for 250 ms and spins its nav icon with rotateNav followed by rotateNavReverse. When the hand
 * animation ends, startAnimation is posted again 2 s later while the fragment is added, so the
 * demo loops. Two of the rows also respond to real taps by showing snack bars through the hosting
 * TutorialActivity.
 */
package com.zensadex.wildfire.fragments.Tutorials;

import android.content.Context;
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

import java.util.Calendar;

public class TutNavigateNearby extends Fragment {
    View nearestPlace;
    /**
     * icon is set only in the nearestPlace click listener, and rotateNav's end listener reads it,
     * so the reverse spin depends on that click having run first.
     */
    ImageView icon, hand;
    Animation rotateNav, rotateNavReverse, moveHand;
    Context mContext;
    LinearLayout navContainer;

    public static TutNavigateNearby newInstance() {
        TutNavigateNearby fragment = new TutNavigateNearby();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TutNavigateNearby() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tut_navigate_nearby, container, false);
        mContext = getActivity();
        rotateNavReverse = AnimationUtils.loadAnimation(mContext, R.anim.tut_nav_rotate_reverse);
        rotateNav = AnimationUtils.loadAnimation(mContext, R.anim.tut_nav_rotate);
        rotateNav.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starting the reverse rotation when the forward one ends makes a single click
                // play both.
                icon.startAnimation(rotateNavReverse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        navContainer = rootView.findViewById(R.id.tut_network_container);
        nearestPlace = navContainer.findViewById(R.id.tut_wifi_verified);
        nearestPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon = nearestPlace.findViewById(R.id.nav_icon);
                nearestPlace.setPressed(true);
                // The 250 ms delay sets how long the row shows as pressed before releaseView
                // clears it and resets the hand's scale.
                new Handler().postDelayed(releaseView, 250);
                icon.startAnimation(rotateNav);
            }
        });

        // navContainer must have at least three children, each holding place_name, place_address,
        // nav_icon and divider views.
        for (int i = 0; i < 3; i++) {
            View placeView = navContainer.getChildAt(i);
            TextView placeName = placeView.findViewById(R.id.place_name);
            TextView placeAddress = placeView.findViewById(R.id.place_address);
            // This local icon hides the field of the same name; only the click listener above sets
            // the field.
            ImageView icon = placeView.findViewById(R.id.nav_icon);
            View divider = placeView.findViewById(R.id.divider);
            // The host activity must be a TutorialActivity, or this cast throws
            // ClassCastException.
            final TutorialActivity tutorialActivity = (TutorialActivity) getActivity();
            switch (i) {
                case 0:
                    placeName.setText("Your favourite café");
                    placeAddress.setText("500 metres away");
                    placeAddress.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    placeName.setText("That upscale restaurant");
                    placeAddress.setText("1.2 KMs away");
                    placeAddress.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    placeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutorialActivity.showSnackBar("Too expensive, some other time maybe");
                        }
                    });
                    break;
                case 2:
                    placeName.setText("Your favourite pub");
                    placeAddress.setText("2 KMs away");
                    placeAddress.setVisibility(View.VISIBLE);
                    // The last row hides its divider with INVISIBLE, which keeps the space the
                    // divider takes in the layout.
                    divider.setVisibility(View.INVISIBLE);
                    placeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Picks a message from today's weekday; on a Sunday, for example,
                            // DAY_OF_WEEK is neither FRIDAY nor SATURDAY, so the last message is
                            // shown.
                            Calendar calendar = Calendar.getInstance();
                            int day = calendar.get(Calendar.DAY_OF_WEEK);
                            if (day == Calendar.FRIDAY) {
                                tutorialActivity.showSnackBar("Thank god it's friday");
                            } else if (day == Calendar.SATURDAY) {
                                tutorialActivity.showSnackBar("Let's get drunk");
                            } else {
                                tutorialActivity.showSnackBar("Must wait till the weekend");
                            }
                        }
                    });
                    break;
            }
        }

        hand = rootView.findViewById(R.id.hand);
        moveHand = AnimationUtils.loadAnimation(mContext, R.anim.move_hand);
        moveHand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // performClick runs the same listener as a real tap, so the demo produces the
                // pressed row and the icon rotation.
                nearestPlace.performClick();
                hand.setScaleX(0.85f);
                hand.setScaleY(0.85f);
                // Posts again only while the fragment is added, which ends the loop after the
                // fragment is removed.
                if (isAdded())
                    new Handler().postDelayed(startAnimation, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The first demo run starts one second after the view is created.
        new Handler().postDelayed(startAnimation, 1000);
        return rootView;
    }

    Runnable startAnimation = new Runnable() {
        @Override
        public void run() {
            if (hand != null && moveHand != null) {
                hand.startAnimation(moveHand);
            }
        }
    };

    Runnable releaseView = new Runnable() {
        @Override
        public void run() {
            // The isAdded check stops this delayed reset from touching views after the fragment
            // has been removed.
            if (isAdded() && nearestPlace != null) {
                nearestPlace.setPressed(false);
                hand.setScaleX(1f);
                hand.setScaleY(1f);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
