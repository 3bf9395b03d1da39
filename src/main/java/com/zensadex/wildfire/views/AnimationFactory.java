package com.zensadex.wildfire.views;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * Animations used by the main screen: the FAB's rotation and the ripple played on a tab switch.
 */
public class AnimationFactory {

    /**
     * Rotates about the view's centre and keeps the end angle, so the FAB stays at 45 degrees while
     * its menu is open.
     */
    public static Animation getRotateAnimation(float fromDegrees, float toDegrees) {
        Animation rotate = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        return rotate;
    }

    /**
     * Grows from the centre to full size in 350 ms while fading out over 700 ms. The main screen
     * swaps its header 350 ms after the start, when the ripple covers it.
     */
    public static AnimationSet getRippleAnimation() {
        AnimationSet ripple = new AnimationSet(true);
        ripple.setInterpolator(new DecelerateInterpolator());

        ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(350);
        ripple.addAnimation(grow);

        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(700);
        ripple.addAnimation(fade);

        return ripple;
    }
}
