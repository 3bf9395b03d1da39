/*
 * Shows the about screen: the app version name and code, links to the terms and privacy pages, a
 * license page in a WebView that expands and collapses, and the login engine version with a
 * refresh button. The activity registers itself as the OnCompletionListener for
 * WiFireMaster.forceLoginEngineUpdate. A refresh click disables and spins the button; onComplete
 * then shows the result, stops the spin, re-enables the button and rereads the version text.
 * Tapping the app logo eight times runs eggify, which chains four animations on a hidden image
 * through their end callbacks and hides the overlay again at the end.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wildfire.utils.Util;

public class AboutActivity extends AppCompatActivity implements OnCompletionListener {

    Context mContext;
    ActionBar actionBar;
    ImageView loginEngineRefresh, appLogo, licenseExpandImage;
    TextView privacyPolicy, termsOfUse, loginEngineVersion;
    View licenseExpand, container;
    WebView licenses;
    OnCompletionListener onCompletionListener;
    ImageView easterEgg;
    /**
     * Counts logo taps: taps one to seven raise it from 0 to 7, the eighth sees 7, runs eggify and
     * resets it, so every further eight taps run it again.
     */
    int eggCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView) findViewById(R.id.version_text);
        // The label ends up as the version name followed by the version code in parentheses.
        String versionString = "Version " + Util.getAppVersion();
        version.setText(versionString);
        versionString = " (" + Util.getAppVersionCode() + ")";
        version.append(versionString);

        mContext = this;
        // Inside the anonymous click listeners, this means the listener, so the activity is kept
        // here to pass to the update call and to cast to Activity.
        onCompletionListener = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so it is
        // not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        loginEngineRefresh = (ImageView) findViewById(R.id.login_engine_refresh);
        appLogo = (ImageView) findViewById(R.id.app_logo);
        termsOfUse = (TextView) findViewById(R.id.about_terms);
        loginEngineVersion = (TextView) findViewById(R.id.login_engine_text);
        privacyPolicy = (TextView) findViewById(R.id.about_privacy);

        container = findViewById(R.id.egg_container);

        // A click listener makes the overlay clickable, so while it is visible it consumes taps
        // instead of letting them reach the views beneath.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });

        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String termsOfUseLink = "http://www.app-site.example/terms.html";
                // ACTION_VIEW on a web URI lets the system pick a browser; startActivity throws
                // ActivityNotFoundException when no app can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(termsOfUseLink));
                startActivity(intent);
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacyPolicyLink = "http://www.app-site.example/privacy.html";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyPolicyLink));
                startActivity(intent);
            }
        });

        licenseExpandImage = (ImageView) findViewById(R.id.license_expand_image);
        licenses = (WebView) findViewById(R.id.license_webview);
        licenseExpand = findViewById(R.id.license_expand);
        licenseExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the license page; the arrow icon always shows the action the next tap
                // will take.
                if (licenses.getVisibility() == View.VISIBLE) {
                    licenses.setVisibility(View.GONE);
                    licenseExpandImage.setImageResource(R.drawable.ic_expand_more_black_48dp);
                } else {
                    licenses.setVisibility(View.VISIBLE);
                    licenseExpandImage.setImageResource(R.drawable.ic_expand_less);
                }
            }
        });
        // Loads the license page bundled in the app's assets folder, whether or not it is
        // currently visible.
        licenses.loadUrl("file:///android_asset/wifire_license.html");

        easterEgg = (ImageView) findViewById(R.id.egg);
        // Stays hidden until eggify shows it.
        easterEgg.setVisibility(View.GONE);

        SharedPreferences loginPref = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);

        // A missing gender preference reads as male, and any value other than exactly female
        // selects the male image.
        if (loginPref.getString("gender", "male").equals("female")) {
            easterEgg.setImageResource(R.drawable.female_saviour);
        } else {
            easterEgg.setImageResource(R.drawable.male_saviour);
        }

        appLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eggCounter == 7) {
                    eggify();
                    eggCounter = 0;
                } else {
                    eggCounter++;
                }
            }
        });

        setLoginVersionText();

        loginEngineRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled so no second update can start; onComplete is the only place that
                // enables it again.
                loginEngineRefresh.setEnabled(false);

                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);
                // Infinite repeats keep the icon spinning until onComplete calls clearAnimation.
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.RESTART);

                Util.snackBar("Updating login engine", (Activity) mContext, null);

                loginEngineRefresh.startAnimation(animation);

                // Passes the stored activity as listener, so the result arrives in onComplete
                // below.
                WiFireMaster.forceLoginEngineUpdate(mContext, onCompletionListener);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no return or break, so the home case falls through to the superclass, whose
            // result is returned.
            case android.R.id.home: {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each animation's onAnimationEnd starts the next: slide in, wiggle, rotate, slide out, and
     * the last hides the image and the overlay.
     */
    private void eggify() {
        container.setVisibility(View.VISIBLE);

        final Animation wiggleAnim = AnimationUtils.loadAnimation(mContext, R.anim.wiggle_animation);
        Animation slideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.exit_slide_up);
        final Animation rotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);
        final Animation slideOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.exit_slide_right);

        // Repeat counts are extra runs, so the rotation plays twice and the wiggle five times
        // before their end callbacks fire.
        rotateAnim.setRepeatCount(1);
        wiggleAnim.setRepeatCount(4);

        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                easterEgg.startAnimation(wiggleAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        wiggleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                easterEgg.startAnimation(rotateAnim);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rotateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                easterEgg.startAnimation(slideOutAnim);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Hiding the container as well stops it from swallowing taps after the sequence
                // ends.
                easterEgg.setVisibility(View.GONE);
                container.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        easterEgg.startAnimation(slideInAnim);
        // Made visible right after the slide-in starts, so the image appears already animating.
        easterEgg.setVisibility(View.VISIBLE);

    }

    private void setLoginVersionText() {
        long loginVersion = WiFireMaster.getLoginEngineVersion(mContext);
        // Yields text of the form Login engine: followed by the number from WiFireMaster.
        String versionText = String.format("Login engine: %1$s", String.valueOf(loginVersion));
        loginEngineVersion.setText(versionText);
    }

    @Override
    public void onComplete(WiFireException e) {

        // Both fields are set in onCreate, so this check passes once the activity has been
        // created.
        if (mContext != null && loginEngineRefresh != null) {

            Activity activity = (Activity) mContext;

            // A null exception means success; any exception gives the same failure message without
            // its details.
            if (e == null) {
                Util.snackBar("Login engine updated", activity, null);
            } else {
                Util.snackBar("Login engine update failed, please try later", activity, null);
            }

            // Stopping the spin, re-enabling and rereading the version runs in both cases, so
            // after a successful update the new version number is shown.
            loginEngineRefresh.clearAnimation();
            loginEngineRefresh.setEnabled(true);
            setLoginVersionText();

        }

    }

}
