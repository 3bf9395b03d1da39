package com.zensadex.wildfire.utils;

import android.view.View;

/**
 * View property helpers used by the scroll parallax.
 */
public class ViewHelper {

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
