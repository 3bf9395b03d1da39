package com.zensadex.wildfire.utils;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's main screen. It adds nothing to AppCompatActivity yet.
 */
public class BaseActivity extends AppCompatActivity {
}
