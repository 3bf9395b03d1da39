/*
 * Shows one badge's image, name and description, looked up by the id passed to newInstance. When
 * that id is the string "null", it shows a placeholder teaser instead. For a real badge, the image
 * wiggles shortly after opening and on each tap, and every fourth tap sends three stars flying
 * along curved paths. The three star animations start together and share a one-second duration.
 * The listener on the first star hides all three when it ends.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.animations.BezierCurveAnimation;
import com.zensadex.wildfire.models.BadgeItem;

import java.util.HashMap;

public class BadgeDescriptionDialog extends DialogFragment {
    final String TAG = BadgeDescriptionDialog.class.getSimpleName();
    Context mContext;
    String badgeId;
    TextView badgeName, badgeDescription;
    ImageView badgeImage, star1, star2, star3;
    Animation shakeAnim, starAnim1, starAnim2, starAnim3;
    /**
     * Counts taps since the last star trail; it runs from 0 to 3, and the tap that finds it at 3
     * resets it and fires the stars.
     */
    int clickCounter = 0;

    /**
     * Commits a plain add inside a try: an IllegalStateException from committing after the host
     * saved its state is printed and swallowed, and the dialog is not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id goes into the arguments Bundle, so onCreateView can read it back even after the
     * fragment is recreated.
     */
    public static BadgeDescriptionDialog newInstance(String badgeId) {
        BadgeDescriptionDialog f = new BadgeDescriptionDialog();
        Bundle args = new Bundle();
        args.putString("badgeId", badgeId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_badge_description, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        badgeId = getArguments().getString("badgeId");
        mContext = getActivity();
        initUI(rootView);
        return rootView;
    }

    private void initUI(View rootView) {
        badgeName = (TextView) rootView.findViewById(R.id.badge_name);
        badgeDescription = (TextView) rootView.findViewById(R.id.badge_description);
        shakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.wiggle_animation);

        // Each star gets its own curve parameters but the same linear timing and 1000 ms duration;
        // setFillAfter keeps a star at its end point until the listener hides it.
        starAnim1 = new BezierCurveAnimation(0.0f, 1.1f, 0.0f, -0.9f);
        starAnim1.setInterpolator(new LinearInterpolator());
        starAnim1.setDuration(1000);
        starAnim1.setFillAfter(true);

        starAnim2 = new BezierCurveAnimation(0.0f, -1.1f, 0.0f, -0.7f);
        starAnim2.setInterpolator(new LinearInterpolator());
        starAnim2.setDuration(1000);
        starAnim2.setFillAfter(true);

        starAnim3 = new BezierCurveAnimation(0.0f, 1.1f, 0.0f, -0.6f);
        starAnim3.setInterpolator(new LinearInterpolator());
        starAnim3.setDuration(1000);
        starAnim3.setFillAfter(true);

        badgeImage = (ImageView) rootView.findViewById(R.id.badge_image);
        star1 = (ImageView) rootView.findViewById(R.id.star1);
        star2 = (ImageView) rootView.findViewById(R.id.star2);
        star3 = (ImageView) rootView.findViewById(R.id.star3);

        // Taps on the placeholder do nothing. For a real badge, tracing from zero: taps one to
        // three each wiggle and raise the counter to 1, 2 and 3; the fourth wiggles, resets the
        // counter to 0 and starts the star trail, so stars appear on taps 4, 8, 12 and so on.
        badgeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!badgeId.equals("null")) {
                    animateBadge();
                    if (clickCounter < 3) {
                        clickCounter++;
                    } else {
                        clickCounter = 0;
                        starTrail();
                    }
                }
            }
        });

        // Only starAnim1 has a listener; since starTrail starts all three stars together and each
        // lasts 1000 ms, its end is used to hide every star at once.
        starAnim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                star1.setVisibility(View.GONE);
                star2.setVisibility(View.GONE);
                star3.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (!badgeId.equals("null")) {
            // The first wiggle runs 500 ms after the view is built, posted on a Handler bound to
            // the thread running onCreateView.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateBadge();
                }
            }, 500);
        }
        if (badgeId.equals("null")) {
            // The placeholder recolors the flame icon with colorAccentDark; SRC_ATOP paints that
            // color only over the icon's opaque pixels, so its shape is kept.
            int selectedColor = getResources().getColor(R.color.colorAccentDark);
            ColorFilter selectedFilter = new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
            badgeImage.setImageResource(R.drawable.wifire_flame_icon);
            badgeImage.setColorFilter(selectedFilter);
            badgeName.setText("????");
            badgeDescription.setText("What's gonna be your next badge? Keep WiFirin' to earn new badges");
        } else {
            // A real id is looked up in the map from BadgeItem.getBadges(), which supplies the
            // image resource, name and description.
            HashMap<String, BadgeItem> badges = BadgeItem.getBadges();
            BadgeItem badgeItem = badges.get(badgeId);
            badgeImage.setImageResource(badgeItem.getImage());
            badgeName.setText(badgeItem.getName());
            badgeDescription.setText(badgeItem.getDescription());
        }
    }

    private void starTrail() {
        // Stars are made visible before their animations start and are hidden again only by
        // starAnim1's end callback.
        star1.setVisibility(View.VISIBLE);
        star2.setVisibility(View.VISIBLE);
        star3.setVisibility(View.VISIBLE);
        star1.startAnimation(starAnim1);
        star2.startAnimation(starAnim2);
        star3.startAnimation(starAnim3);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void animateBadge() {
        badgeImage.startAnimation(shakeAnim);
    }
}
