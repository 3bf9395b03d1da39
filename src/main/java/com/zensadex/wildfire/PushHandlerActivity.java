package com.zensadex.wildfire;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wildfire.models.PushObject;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.Util;
import com.squareup.picasso.Picasso;

public class PushHandlerActivity extends AppCompatActivity {
    TextView details, title;
    ActionBar actionBar;
    Toolbar toolbar;
    PushObject pushObject;
    ImageView promoImage;
    LinearLayout dataContainer;
    Button cta;
    Context mContext;
    /**
     * Stays at -1 until initUI reads the installed version code.
     */
    int versionCode = -1;
    View updateWarning;

    View.OnClickListener playStoreOpener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.goToPlayStore(mContext);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_handler);
        toolbar = (Toolbar) findViewById(R.id.push_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        mContext = this;
        // May be null, in which case initUI shows only an error text.
        pushObject = getIntent().getParcelableExtra("pushObject");
        initUI();
        // Logged even when the push object could not be read.
        AnalyticsHelper.trackEvent("Notifications", "Push opened");
    }

    private void initUI() {
        versionCode = Util.getAppVersionCode();
        promoImage = (ImageView) findViewById(R.id.promo_image);
        title = (TextView) findViewById(R.id.content_title);
        details = (TextView) findViewById(R.id.content);
        cta = (Button) findViewById(R.id.cta);
        dataContainer = (LinearLayout) findViewById(R.id.data_container);
        updateWarning = findViewById(R.id.update_warning);
        updateWarning.setOnClickListener(playStoreOpener);

        if (pushObject != null) {
            String titleString = pushObject.getContentTitle();
            if (titleString == null)
                titleString = pushObject.getNotificationTitle();

            String subtitleString = pushObject.getContentText();
            if (subtitleString == null)
                subtitleString = pushObject.getNotificationText();

            title.setText(titleString);
            details.setText(subtitleString);

            // The button is hidden when the push has no URL; otherwise it is shown with a click
            // handler.
            if (pushObject.getCtaUrl() == null) {
                cta.setVisibility(View.GONE);
            } else {
                cta.setVisibility(View.VISIBLE);
                cta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsHelper.trackEvent("Notifications", "Push cta clicked");
                        String url = pushObject.getCtaUrl();
                        // App-scheme URLs must match one case exactly; an unmatched one starts
                        // nothing. Signed-out users go to LoginActivity instead, and this screen
                        // finishes in every one of these cases.
                        if (url.startsWith("wifire://")) {
                            if (Util.isUserLoggedIn()) {
                                switch (url) {
                                    case "wifire://ProfileActivity":
                                        Intent intent = new Intent(mContext, MainActivity.class);
                                        // MainActivity is asked to open its profile tab.
                                        intent.putExtra("switchToTab", "profile");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        break;
                                    case "wifire://HotSpotMapActivity":
                                        Intent mapIntent = new Intent(mContext, HotSpotMapActivity.class);
                                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mapIntent);
                                        break;
                                    case "wifire://MainActivity":
                                        Intent mainIntent = new Intent(mContext, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mainIntent);
                                        break;
                                }
                            } else
                                startActivity(new Intent(mContext, LoginActivity.class));

                            finish();
                        } else {
                            // A parse exception leaves targetUrl null, so the screen just closes;
                            // on success the viewer opens and this screen stays.
                            Uri targetUrl = null;
                            try {
                                targetUrl = Uri.parse(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (targetUrl != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, targetUrl);
                                startActivity(intent);
                            } else finish();
                        }
                    }
                });

                // With no CTA text, the button keeps the text set in its layout.
                if (pushObject.getCtaText() != null) {
                    cta.setText(pushObject.getCtaText());
                }
            }

            String imgUrl = pushObject.getContentImageUrl();
            if (imgUrl == null)
                imgUrl = pushObject.getNotificationImageUrl();

            if (imgUrl != null) {
                Picasso.with(this).load(imgUrl).centerCrop().fit().into(promoImage);
                promoImage.setVisibility(View.VISIBLE);
            } else {
                // Without an image, the action bar is given the notification title and then
                // hidden.
                actionBar.setTitle(pushObject.getNotificationTitle());
                promoImage.setVisibility(View.GONE);
                actionBar.hide();
            }

            // For example, installed 12 and latest 15 shows the warning, while latest 12 or -1
            // hides it.
            if (versionCode < pushObject.getLatestVersion() && pushObject.getLatestVersion() > -1)
                updateWarning.setVisibility(View.VISIBLE);
            else updateWarning.setVisibility(View.GONE);

            final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                // scrollRange is cached on the first callback; isShow remembers whether the
                // collapsed title is currently shown.
                int scrollRange = -1;
                boolean isShow = false;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }
                    // The bar is fully collapsed when the offset equals minus the scroll range,
                    // e.g. 300 + -300 == 0. The title is set to " " only once when the bar expands
                    // again.
                    if (scrollRange + verticalOffset == 0) {
                        collapsingToolbarLayout.setTitle(pushObject.getNotificationTitle());
                        isShow = true;
                    } else if (isShow) {
                        collapsingToolbarLayout.setTitle(" ");
                        isShow = false;
                    }
                }
            });

        } else {
            details.setText("Error loading content");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
