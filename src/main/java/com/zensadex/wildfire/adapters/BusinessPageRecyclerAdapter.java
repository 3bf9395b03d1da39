/*
 * Shows a business's offers as a scrolling list of cards, choosing one of several card layouts for
 * each offer by its card type. getItemViewType turns the card type into a layout resource id,
 * onCreateViewHolder inflates that id and wraps it in the matching holder, and onBindViewHolder
 * fills the holder in through one populate method per card kind. Photo cards page through their
 * images with the inner ImageViewAdapter and a row of indicator dots. Taps open a popup, a YouTube
 * player or an outside link, using the place details that setPlaceDetails must have supplied
 * before any call-to-action is tapped.
 */
package com.zensadex.wildfire.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.models.OfferItem;
import com.zensadex.wildfire.utils.Constants;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.views.CustomViewPager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Its view types are layout resource ids, so the same number both picks a holder class and names
 * the layout to inflate.
 */
public class BusinessPageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be an Activity for the YouTube play button, which casts it to Activity to build the
     * player intent.
     */
    Context mContext;
    ArrayList<OfferItem> offerItemArrayList;
    /**
     * Null until setPlaceDetails is called. The call-to-action listeners read its name only when
     * tapped, so it may be set after binding but must be set before any tap.
     */
    HSPlace placeDetails;
    /**
     * Passed to the Util popup helpers so they can show their dialog from a call-to-action tap.
     */
    FragmentManager fragmentManager;

    public BusinessPageRecyclerAdapter(FragmentManager supportFragmentManager,
                                       Context context, ArrayList<OfferItem> offerItemsData) {
        mContext = context;
        offerItemArrayList = offerItemsData;
        fragmentManager = supportFragmentManager;
    }

    public void setPlaceDetails(HSPlace place) {
        placeDetails = place;
    }

    @Override
    public int getItemCount() {
        return offerItemArrayList.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout id, for example R.layout.youtube_offer_card, so it is
        // inflated directly with no lookup table.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder viewHolder;
        // Each holder class must match the layout inflated above, because the holder constructors
        // look up child views by id in that layout.
        switch (viewType) {
            case R.layout.summary_text_offer_card:
                viewHolder = new SummaryCardWithoutImageViewHolder(itemView);
                break;
            case R.layout.summary_image_offer_card:
                viewHolder = new SummaryCardWithImageViewHolder(itemView);
                break;
            case R.layout.photo_offer_card:
                viewHolder = new PhotoCardViewHolder(itemView);
                break;
            case R.layout.youtube_offer_card:
                viewHolder = new YoutubeViewHolder(itemView);
                break;
            case R.layout.media_offer_card:
                viewHolder = new MediaCardViewHolder(itemView);
                break;
            default:
                viewHolder = new SummaryCardWithoutImageViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the switch in onBindViewHolder, since each populate method casts the
        // holder to the class created for this layout. A mismatch would throw ClassCastException
        // on bind.
        switch (offerItemArrayList.get(position).getCardType()) {
            case MSCardTypePhoto:
                return R.layout.photo_offer_card;
            case MSCardTypePageWithImage:
                return R.layout.summary_image_offer_card;
            // Cards without an image still use the photo layout, and onBindViewHolder binds them
            // with populatePhotoCardView to match.
            case MSCardTypePageWithoutImage:
                return R.layout.photo_offer_card;
            case MSCardTypeYoutube:
                return R.layout.youtube_offer_card;
            case MSCardTypeMedia:
                return R.layout.media_offer_card;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final OfferItem offerItem = offerItemArrayList.get(position);
        switch (offerItem.getCardType()) {
            // Both card types share the photo layout (see getItemViewType), so both are bound as
            // photo cards, whose pager and dots hide themselves when the photo list is null.
            case MSCardTypePageWithoutImage:
            case MSCardTypePhoto:
                populatePhotoCardView(offerItem, holder);
                break;
            case MSCardTypePageWithImage:
                populatePageCardWithImageView(offerItem, holder);
                break;
            case MSCardTypeYoutube:
                populateYoutubeCardView(offerItem, holder);
                break;
            case MSCardTypeMedia:
                populateMediaCardView(offerItem, holder);
                break;
        }
    }

    /**
     * Resets a possibly recycled WebView before loading this offer's page, so that an earlier
     * offer's page, history and cache do not carry over.
     */
    void populateMediaCardView(final OfferItem offerItem, RecyclerView.ViewHolder holder) {

        // Safe only because getItemViewType gives media cards the media layout, whose holder is a
        // MediaCardViewHolder.
        final MediaCardViewHolder mediaViewHolder = (MediaCardViewHolder) holder;

        mediaViewHolder.webView.clearHistory();

        // NOTE: clears RAM cache, if you pass true, it will also clear the disk cache.
        // Probably not a great idea to pass true if you have other WebViews still alive.
        mediaViewHolder.webView.clearCache(true);

        // Loading a blank page is optional, but will ensure that the WebView stops playing the current
        // page audio/video.
        mediaViewHolder.webView.loadUrl("about:blank");

        mediaViewHolder.webView.freeMemory();

        // Immediately pauses all layout, parsing, and JavaScript timers for all WebViews.  This
        // is a global requests, not restricted to just this WebView.  This can be useful if the
        // application has been paused.
        mediaViewHolder.webView.pauseTimers();

        mediaViewHolder.title.setText(offerItem.getCardTitle());

        WebSettings webSettings = mediaViewHolder.webView.getSettings();
        // JavaScript is turned on for the loaded page. Setting a plain WebViewClient makes links
        // open inside this WebView rather than in an outside browser.
        webSettings.setJavaScriptEnabled(true);
        mediaViewHolder.webView.setWebViewClient(new WebViewClient());
        mediaViewHolder.webView.setHorizontalScrollBarEnabled(true);
        mediaViewHolder.webView.setVerticalScrollBarEnabled(true);
        // For media cards the card image field holds the URL of the page to show, not the address
        // of an image.
        mediaViewHolder.webView.loadUrl(offerItem.getCardImage());
        // The timers paused above are global, so they are resumed for the page just loaded.
        mediaViewHolder.webView.resumeTimers();
        mediaViewHolder.callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer's action string is parsed as a URI and opened with ACTION_VIEW by
                // whatever app handles it.
                Uri uri = Uri.parse(offerItem.getOk_actions());
                Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                // The activity is started from the application context, which is not an Activity,
                // so Android requires the new-task flag here.
                openUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.getApplicationContext().startActivity(openUrl);
            }
        });
    }

    /**
     * Loads a still thumbnail of the video instead of an embedded player, showing a spinner while
     * it loads and then a play button on success or error text on failure.
     */
    void populateYoutubeCardView(final OfferItem offerItem, RecyclerView.ViewHolder holder) {
        final YoutubeViewHolder youtubeViewHolder = ((YoutubeViewHolder) holder);
        youtubeViewHolder.title.setText(offerItem.getCardTitle());
        Util.extractYTId(offerItem.getCardImage());
        // A recycled holder may still have a pending load for an earlier offer. Cancelling it
        // stops that late image, and its callback, from landing on this card.
        Picasso.with(mContext).cancelRequest(youtubeViewHolder.thumbNail);
        String url = "http://img.youtube.com/vi/" + Util.extractYTId(offerItem.getCardImage()) + "/0.jpg";
        // A recycled card may still show the state its earlier thumbnail ended in.
        youtubeViewHolder.loading.setVisibility(View.VISIBLE);
        youtubeViewHolder.playButton.setVisibility(View.GONE);
        youtubeViewHolder.errorText.setVisibility(View.GONE);

        Picasso.with(mContext).load(url).into(youtubeViewHolder.thumbNail, new Callback() {
            @Override
            public void onSuccess() {
                youtubeViewHolder.loading.setVisibility(View.GONE);
                youtubeViewHolder.playButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                youtubeViewHolder.loading.setVisibility(View.GONE);
                youtubeViewHolder.errorText.setVisibility(View.VISIBLE);
            }
        });

        youtubeViewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video in the standalone YouTube player, which requires the context to
                // be an Activity.
                Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) mContext, Constants.YOUTUBE_API_KEY, Util.extractYTId(offerItem.getCardImage()));
                mContext.startActivity(intent);
            }
        });

        youtubeViewHolder.callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a popup for the video with the place name, the title and the offer's
                // action labels and actions.
                Util.showYoutubePopup(placeDetails.getName(), fragmentManager,
                        offerItem.getCardTitle(), Util.extractYTId(offerItem.getCardImage()),
                        offerItem.getOk_labels(), offerItem.getOk_actions());
            }
        });
    }

    class SummaryCardWithoutImageViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView callToAction;

        public SummaryCardWithoutImageViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.offerTitle);
            description = (TextView) itemView.findViewById(R.id.offerDescription);
            callToAction = (TextView) itemView.findViewById(R.id.call_to_action);
        }
    }

    class SummaryCardWithImageViewHolder extends RecyclerView.ViewHolder {

        public TextView title, description, callToAction;
        public ImageView image;

        public SummaryCardWithImageViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.offerTitle);
            description = (TextView) itemView.findViewById(R.id.offerDescription);
            callToAction = (TextView) itemView.findViewById(R.id.call_to_action);
            image = (ImageView) itemView.findViewById(R.id.offerImage);
        }
    }

    /**
     * The YouTubeThumbnailView field is never looked up, so it stays null. The thumbnail is shown
     * in the plain ImageView thumbNail instead.
     */
    class YoutubeViewHolder extends RecyclerView.ViewHolder {

        public YouTubeThumbnailView youTubeThumbnailView;
        public TextView title, callToAction, errorText;
        public ImageView playButton, thumbNail;
        public ProgressBar loading;

        public YoutubeViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.offerTitle);
            callToAction = (TextView) itemView.findViewById(R.id.call_to_action);
            errorText = (TextView) itemView.findViewById(R.id.youtube_error);
            loading = (ProgressBar) itemView.findViewById(R.id.youtube_loading);
            playButton = (ImageView) itemView.findViewById(R.id.youtube_play_button);
            thumbNail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    class MediaCardViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView callToAction;
        public WebView webView;

        public MediaCardViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.offerTitle);
            callToAction = (TextView) itemView.findViewById(R.id.call_to_action);
            webView = (WebView) itemView.findViewById(R.id.webview_card);
        }
    }

    class PhotoCardViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView callToAction;
        public CustomViewPager imagePager;
        public ProgressBar progressBar;
        public LinearLayout indicatorDots;

        public PhotoCardViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.offerTitle);
            description = (TextView) itemView.findViewById(R.id.offerDescription);
            callToAction = (TextView) itemView.findViewById(R.id.call_to_action);
            imagePager = (CustomViewPager) itemView.findViewById(R.id.image_pager);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            indicatorDots = (LinearLayout) itemView.findViewById(R.id.indicator_dots);
        }
    }

    /**
     * Supplies the pages of a photo card's image pager, one inflated carousel view per image URL.
     */
    public class ImageViewAdapter extends PagerAdapter {

        ArrayList<String> imageUrls;
        /**
         * The card's shared progress bar. It is hidden once any page's image loads and left
         * showing if every load fails.
         */
        ProgressBar progressBar;
        LayoutInflater mLayoutInflater;
        LinearLayout indicatorDots;

        public ImageViewAdapter(LinearLayout indicatorDots, ArrayList photoArray, ProgressBar progressBar) {
            this.indicatorDots = indicatorDots;
            imageUrls = photoArray;
            this.progressBar = progressBar;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity is the
            // right test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without attaching it, then added to the container by hand
            // below, as PagerAdapter expects.
            View itemView = mLayoutInflater.inflate(R.layout.fragment_carousel_dialog, container, false);

            ImageView image = (ImageView) itemView.findViewById(R.id.carousel_image);

            // Pages are freshly inflated here, so this cancel normally finds no earlier request
            // for the view.
            Picasso.with(mContext).cancelRequest(image);
            Picasso.with(mContext)
                    .load(imageUrls.get(position))
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                        }
                    });

            // Adding the view here and removing it in destroyItem keeps the container holding only
            // the pages the pager has asked for.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Shows the title, description and first photo, and opens a popup with all photos and actions
     * when the call-to-action is tapped.
     */
    void populatePageCardWithImageView(final OfferItem offerItem, RecyclerView.ViewHolder holder) {
        SummaryCardWithImageViewHolder pageImageViewHolder = ((SummaryCardWithImageViewHolder) holder);
        pageImageViewHolder.title.setText(offerItem.getCardTitle());
        pageImageViewHolder.description.setText(offerItem.getCardDescription());
        Picasso.with(mContext).cancelRequest(pageImageViewHolder.image);
        Picasso.with(mContext)
                .load((String) offerItem.getPhotoArray().get(0))
                .fit()
                .placeholder(R.drawable.location_placeholder_small)
                .error(R.drawable.location_placeholder_small)
                .into(pageImageViewHolder.image);
        pageImageViewHolder.callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.showPopupDialog(placeDetails.getName(), fragmentManager,
                        offerItem.getCardTitle(), offerItem.getCardDescription(),
                        offerItem.getPhotoArray(), offerItem.getOk_labels(), offerItem.getOk_actions());
            }
        });
    }

    /**
     * Fills a photo card. The pager, the indicator dots and their page listener are rebuilt on
     * every bind, because a recycled holder may still hold another offer's pager and dots.
     */
    void populatePhotoCardView(final OfferItem offerItem, RecyclerView.ViewHolder holder) {
        final PhotoCardViewHolder photoCardViewHolder = (PhotoCardViewHolder) holder;
        photoCardViewHolder.title.setText(offerItem.getCardTitle());
        final LinearLayout indicatorDots = photoCardViewHolder.indicatorDots;

        // An empty description hides the text view rather than leaving a blank gap in the card.
        if (!offerItem.getCardDescription().equals("")) {
            photoCardViewHolder.description.setText(offerItem.getCardDescription());
            photoCardViewHolder.description.setVisibility(View.VISIBLE);
        } else {
            photoCardViewHolder.description.setVisibility(View.GONE);
        }
        if (offerItem.getPhotoArray() != null) {
            // A new pager adapter is made for each bind, so the pager always shows this offer's
            // photos.
            ImageViewAdapter imageViewAdapter = new ImageViewAdapter(indicatorDots,
                    offerItem.getPhotoArray(), photoCardViewHolder.progressBar);
            photoCardViewHolder.imagePager.setAdapter(imageViewAdapter);
            photoCardViewHolder.imagePager.setVisibility(View.VISIBLE);
            // Drops page listeners left by an earlier bind, whose dot count may differ from this
            // offer's.
            photoCardViewHolder.imagePager.clearOnPageChangeListeners();
            // Dots appear only when there is more than one photo to page through.
            if (offerItem.getPhotoArray().size() > 1) {
                photoCardViewHolder.indicatorDots.setVisibility(View.VISIBLE);
                // Removes the dots of an earlier bind before adding one per photo, so the dot
                // count matches the photo count.
                photoCardViewHolder.indicatorDots.removeAllViews();
                for (int i = 0; i < offerItem.getPhotoArray().size(); i++) {
                    ImageView imageView = new ImageView(mContext);
                    int sizeInDp = 16;
                    // Converts 16dp to pixels for the current screen. At a density of 2.0 this
                    // gives 32px, and the padding below is a quarter of that, 8px on each side.
                    int dimensionInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, mContext.getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimensionInPx, dimensionInPx);
                    imageView.setLayoutParams(layoutParams);
                    // The first page is showing just after binding, so the first dot starts in the
                    // darker colour.
                    if (i == 0) {
                        imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.blackSemiTransparent));
                    } else {
                        imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.text_normal));
                    }
                    imageView.setPadding(dimensionInPx / 4, dimensionInPx / 4, dimensionInPx / 4, dimensionInPx / 4);
                    imageView.setImageResource(R.drawable.indicator_dot_24dp);
                    // Tags such as "dot_0" and "dot_1" let onPageSelected find each dot by its
                    // index.
                    imageView.setTag("dot_" + i);
                    photoCardViewHolder.indicatorDots.addView(imageView);
                }
                // Cleared again just before the listener is added, so the pager holds exactly one
                // listener for this offer.
                photoCardViewHolder.imagePager.clearOnPageChangeListeners();
                photoCardViewHolder.imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Recolours every dot on each page change. With three photos and page 1
                        // selected, dot_1 turns dark and dot_0 and dot_2 turn to the normal
                        // colour.
                        for (int i = 0; i < offerItem.getPhotoArray().size(); i++) {
                            ImageView selectedDot = (ImageView) indicatorDots.findViewWithTag("dot_" + i);
                            if (i == position) {
                                selectedDot.setColorFilter(ContextCompat.getColor(mContext, R.color.blackSemiTransparent));
                            } else {
                                selectedDot.setColorFilter(ContextCompat.getColor(mContext, R.color.text_normal));
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            } else {
                // A single photo needs no dots, so any left from a recycled holder are cleared and
                // the row is hidden.
                photoCardViewHolder.indicatorDots.removeAllViews();
                photoCardViewHolder.indicatorDots.setVisibility(View.GONE);
            }
        } else {
            // With no photo list nothing will load, so the spinner is hidden along with the pager
            // and the dots.
            photoCardViewHolder.progressBar.setVisibility(View.GONE);
            photoCardViewHolder.imagePager.setVisibility(View.GONE);
            photoCardViewHolder.indicatorDots.removeAllViews();
            photoCardViewHolder.indicatorDots.setVisibility(View.GONE);
        }
        photoCardViewHolder.callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the photo list through unchanged, so the popup gets null when the offer
                // has no photos.
                Util.showPopupDialog(placeDetails.getName(), fragmentManager,
                        offerItem.getCardTitle(), offerItem.getCardDescription(),
                        offerItem.getPhotoArray(), offerItem.getOk_labels(), offerItem.getOk_actions());
            }
        });
    }

}
