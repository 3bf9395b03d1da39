/*
 * Builds a dialog that shows one of three cards, chosen by the "dialogType" string in a bundle
 * that newInstance nests under the "parameters" argument. The three cards are an image carousel
 * card, an embedded web page card and a YouTube thumbnail card. onCreateView inflates the layout
 * for that card and hands the view and parameters to the matching populate method. Each populate
 * method reads the optional keys "title", "placeName" and "ok_label"/"ok_action", plus a "url" key
 * whose meaning differs per card. The carousel card uses the inner PagerAdapter to turn each image
 * URL into a pager page, and all pages share one progress bar.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.fragments.CarouselImageFragment;
import com.zensadex.wildfire.utils.Constants;
import com.zensadex.wildfire.views.CustomViewPager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BeaconstacDialog extends DialogFragment {

    /**
     * These are the values of "dialogType" that onCreateView switches on; any other value inflates
     * the photo card layout and leaves it unpopulated.
     */
    final String PAGE_CARD = "page_card";
    final String MEDIA_CARD = "media_card";
    final String YOUTUBE_CARD = "youtube_card";

    /**
     * Assigned from getActivity() in onCreateView before any populate method runs; the YouTube
     * callbacks and play handler read it later, and the play handler casts it to Activity.
     */
    Context mContext;

    /**
     * The caller's bundle is stored as the "parameters" entry of the fragment arguments, so it is
     * restored with the fragment and onCreateView reads it back with getBundle.
     */
    public static BeaconstacDialog newInstance(Bundle parameters) {
        BeaconstacDialog beaconstacDialog = new BeaconstacDialog();
        Bundle args = new Bundle();
        args.putBundle("parameters", parameters);
        beaconstacDialog.setArguments(args);
        return beaconstacDialog;
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        Bundle parameters = getArguments().getBundle("parameters");
        // "dialogType" must be present, because a switch on a null String throws
        // NullPointerException.
        String dialogType = parameters.getString("dialogType");
        View rootView;
        switch (dialogType) {
            case PAGE_CARD:
                rootView = inflater.inflate(R.layout.photo_offer_card, container, false);
                populateSummaryCardDialog(rootView, getChildFragmentManager(), parameters);
                break;
            case MEDIA_CARD:
                rootView = inflater.inflate(R.layout.webview_dialog, container, false);
                populateWebViewDialog(rootView, parameters);
                break;
            case YOUTUBE_CARD:
                rootView = inflater.inflate(R.layout.youtube_offer_card, container, false);
                populateYoutubeDialog(rootView, parameters);
                break;
            default:
                rootView = inflater.inflate(R.layout.photo_offer_card, container, false);
                break;
        }

        // The title feature must be requested before the dialog gets its content, which
        // DialogFragment adds after onCreateView returns. With a transparent window background,
        // only the inflated card is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(d);
        return rootView;
    }

    /**
     * Fills the YouTube card, where "url" holds a video id used both to fetch a thumbnail and to
     * start the player. The play button stays hidden until the thumbnail load ends, whether it
     * succeeds or fails.
     */
    void populateYoutubeDialog(View rootView, Bundle params) {
        final TextView errorText = (TextView) rootView.findViewById(R.id.youtube_error);
        final TextView closeDialog = (TextView) rootView.findViewById(R.id.youtube_dialog_close);
        final ProgressBar loading = (ProgressBar) rootView.findViewById(R.id.youtube_loading);
        final ImageView playButton = (ImageView) rootView.findViewById(R.id.youtube_play_button);
        final TextView okDialog = (TextView) rootView.findViewById(R.id.call_to_action);
        final TextView titleView = (TextView) rootView.findViewById(R.id.offerTitle);
        final TextView placeNameView = (TextView) rootView.findViewById(R.id.place_name);

        closeDialog.setVisibility(View.VISIBLE);
        ImageView thumbNail = (ImageView) rootView.findViewById(R.id.thumbnail);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // When "ok_label" is set, the call-to-action button dismisses the dialog and opens
        // "ok_action" as an ACTION_VIEW URI. The application context is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from it.
        if (params.getString("ok_label") != null) {
            okDialog.setText(params.getString("ok_label"));
            okDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Uri uri = Uri.parse(params.getString("ok_action"));
                    Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                    openUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(openUrl);
                }
            });
        } else {
            // Without a call to action, that button is removed and the close button takes the full
            // row width with its text at the end. setPadding takes raw pixels, so the 16 here is
            // not scaled by density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            closeDialog.setPadding(16, 16, 16, 16);
            closeDialog.setLayoutParams(layoutParams);
            closeDialog.setGravity(Gravity.END);
            okDialog.setVisibility(View.GONE);
        }

        if (params.getString("title") != null) {
            titleView.setText(params.getString("title"));
        }
        if (params.getString("placeName") != null) {
            placeNameView.setText(params.getString("placeName"));
            placeNameView.setVisibility(View.VISIBLE);
        }
        // Cancels any pending Picasso load into this ImageView, so an earlier request cannot
        // replace the new thumbnail or call back after it.
        Picasso.with(mContext).cancelRequest(thumbNail);
        String url = "http://img.youtube.com/vi/" + params.getString("url") + "/0.jpg";
        Picasso.with(mContext).load(url).into(thumbNail, new Callback() {
            @Override
            public void onSuccess() {
                playButton.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }

            // If the thumbnail fails to load, the play button is still shown, dimmed with a
            // semi-transparent tint, next to the error text, so the video can still be opened.
            @Override
            public void onError() {
                playButton.setVisibility(View.VISIBLE);
                playButton.setColorFilter(ContextCompat.getColor(mContext, R.color.blackSemiTransparent));
                loading.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts YouTube's standalone player with the app's API key and the video id; the
                // cast requires mContext to be an Activity.
                Intent intent = YouTubeStandalonePlayer.createVideoIntent(((Activity) mContext), Constants.YOUTUBE_API_KEY, params.getString("url"));
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Fills the web page card by loading "url" into an embedded WebView, with an optional title,
     * place name and call to action.
     */
    void populateWebViewDialog(View rootView, Bundle params) {
        TextView titleView = (TextView) rootView.findViewById(R.id.offerTitle);
        WebView webview = (WebView) rootView.findViewById(R.id.webview);
        TextView callToAction = (TextView) rootView.findViewById(R.id.call_to_action);
        TextView dismiss = (TextView) rootView.findViewById(R.id.dismiss);
        TextView placeNameView = (TextView) rootView.findViewById(R.id.place_name);

        if (params.getString("title") != null) {
            titleView.setText(params.getString("title"));
        }
        WebSettings webviewSettings = webview.getSettings();

        //Enable Javascript execution
        webviewSettings.setJavaScriptEnabled(true);

        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing the link to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);

        webview.loadUrl(params.getString("url"));
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Handles the call to action as the YouTube card does, but here the close control is the
        // view with id dismiss.
        if (params.getString("ok_label") != null) {
            callToAction.setText(params.getString("ok_label"));
            callToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Uri uri = Uri.parse(params.getString("ok_action"));
                    Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                    openUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(openUrl);
                }
            });
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            dismiss.setLayoutParams(layoutParams);
            dismiss.setGravity(Gravity.END);
            dismiss.setPadding(16, 16, 16, 16);
            callToAction.setVisibility(View.GONE);
        }

        // Unlike the other two cards, this one explicitly hides the place name view when
        // "placeName" is absent.
        if (params.getString("placeName") != null)
            placeNameView.setText(params.getString("placeName"));
        else
            placeNameView.setVisibility(View.GONE);
    }

    /**
     * Fills the text card with an optional image carousel. Here "url" is a string list of image
     * addresses, and each address becomes one pager page through the child fragment manager passed
     * in.
     */
    void populateSummaryCardDialog(View rootView, FragmentManager fragmentManager, Bundle params) {
        final TextView closeDialog = (TextView) rootView.findViewById(R.id.dismiss);
        final TextView titleView = (TextView) rootView.findViewById(R.id.offerTitle);
        final TextView description = (TextView) rootView.findViewById(R.id.offerDescription);
        final CustomViewPager imagePager = (CustomViewPager) rootView.findViewById(R.id.image_pager);
        final TextView okDialog = (TextView) rootView.findViewById(R.id.call_to_action);
        final TextView placeNameView = (TextView) rootView.findViewById(R.id.place_name);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        final LinearLayout indicatorDots = (LinearLayout) rootView.findViewById(R.id.indicator_dots);

        closeDialog.setVisibility(View.VISIBLE);
        // Checks the raw value rather than a String, so any non-null "title" entry keeps the title
        // view visible.
        if (params.get("title") == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(params.getString("title"));
        }

        // A null description and an empty one both hide the description view.
        if (params.getString("text") == null || params.getString("text").equals("")) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(params.getString("text"));
            description.setVisibility(View.VISIBLE);
        }

        final ArrayList<String> imageUrls = params.getStringArrayList("url");
        // Without an image list, the pager, its progress bar and the dots are hidden together.
        if (imageUrls == null) {
            imagePager.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            indicatorDots.setVisibility(View.GONE);
        } else {

            PagerAdapter pagerAdapter = new PagerAdapter(imageUrls, fragmentManager, progressBar);
            imagePager.setAdapter(pagerAdapter);
            // Dots are built only for two or more images; a single image gets a pager with no
            // indicator.
            if (imageUrls.size() > 1) {

                for (int i = 0; i < imageUrls.size(); i++) {
                    ImageView imageView = new ImageView(getActivity());
                    // Each dot is 16dp converted to pixels, with padding of a quarter of that; at
                    // density 2.0 this gives a 32 px square with 8 px padding. The first dot
                    // starts in the selected tint to match page 0.
                    int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getActivity().getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pixels, pixels);
                    imageView.setLayoutParams(layoutParams);
                    if (i == 0) {
                        imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blackSemiTransparent));
                    } else {
                        imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_normal));
                    }
                    int paddingDimension = pixels / 4;
                    imageView.setPadding(paddingDimension, paddingDimension, paddingDimension, paddingDimension);
                    imageView.setImageResource(R.drawable.indicator_dot_24dp);
                    // The "dot_<index>" tag is how onPageSelected finds each dot again.
                    imageView.setTag("dot_" + i);
                    indicatorDots.addView(imageView);
                }

                // Removes earlier listeners so that repopulating the pager does not stack several
                // dot-updating listeners.
                imagePager.clearOnPageChangeListeners();
                imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Recolours every dot on each page change; with 4 images and position 2,
                        // dot_2 gets the selected tint and dots 0, 1 and 3 get the normal one.
                        for (int i = 0; i < imageUrls.size(); i++) {
                            ImageView selectedDot = (ImageView) indicatorDots.findViewWithTag("dot_" + i);
                            if (i == position) {
                                selectedDot.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blackSemiTransparent));
                            } else {
                                selectedDot.setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_normal));
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Handles the call to action as the other cards do; when there is none, the close button
        // takes the full row.
        if (params.getString("ok_label") != null) {
            okDialog.setText(params.getString("ok_label"));
            okDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Uri uri = Uri.parse(params.getString("ok_action"));
                    Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                    openUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(openUrl);
                }
            });
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            closeDialog.setLayoutParams(layoutParams);
            closeDialog.setGravity(Gravity.END);
            closeDialog.setPadding(16, 16, 16, 16);
            okDialog.setVisibility(View.GONE);
        }

        if (params.getString("placeName") != null) {
            placeNameView.setText(params.getString("placeName"));
            placeNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies one CarouselImageFragment per image URL, in list order, and gives each fragment the
     * same progress bar.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        ArrayList<String> imageUrls;
        ProgressBar progressBar;

        public PagerAdapter(ArrayList imageUrls, FragmentManager fm, ProgressBar progressBar) {
            super(fm);
            this.progressBar = progressBar;
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /**
         * FragmentPagerAdapter calls this only when its fragment manager has no fragment yet for
         * the position, so only newly created fragments receive the progress bar here.
         */
        @Override
        public Fragment getItem(int position) {
            CarouselImageFragment carouselImageFragment = CarouselImageFragment.newInstance(imageUrls.get(position));
            carouselImageFragment.initializeProgressBar(progressBar);
            return carouselImageFragment;
        }
    }
}
