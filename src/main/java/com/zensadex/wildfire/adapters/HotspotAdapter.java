/*
 * Binds a list of HotSpot models into rows and picks one of three looks for each row. A prime
 * hotspot seen by a prime user gets the prime badge, an SSID that the shared cache marks as Wani
 * gets the support badge, and any other row shows a rating or a tag label. In-range hotspots show
 * a CONNECT action and a signal icon taken from App.accessPointMap; the rest show a place name, a
 * distance and a navigation icon. When the adapter is hosted in MainActivity, the HomeFragment
 * fields currentUnverifiedNetworkTag and currentErrorMessage decide whether the matching row shows
 * a spinner or an error. Clicks either ask that fragment to connect or open HotSpotMapActivity for
 * the hotspot.
 */
package com.zensadex.wildfire.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HotSpotMapActivity;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.cache.WaniHotspotsCache;
import com.zensadex.wildfire.fragments.HomeFragment;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for handling wifi hotspots
 */
public class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.ViewHolder> {
    /**
     * These SRC_ATOP tint filters are built once in the constructor, so each bind reuses them
     * instead of allocating new ones.
     */
    ColorFilter normalFilter;
    ColorFilter disabledFilter;
    ColorFilter purpleFilter;
    public Context mContext;
    /**
     * The constructor replaces this with the caller's own list reference, so the caller's later
     * edits are seen after a notify call.
     */
    private List<HotSpot> mDataSet = new ArrayList<>();

    public HotspotAdapter(List<HotSpot> myDataSet, Context context) {
        mDataSet = myDataSet;
        mContext = context;
        // ContextCompat.getColor needs a non-null context, so the adapter cannot be built before
        // its context exists.
        normalFilter = new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.text_normal), PorterDuff.Mode.SRC_ATOP);
        disabledFilter = new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.text_disabled), PorterDuff.Mode.SRC_ATOP);
        purpleFilter = new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentDark), PorterDuff.Mode.SRC_ATOP);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public HotspotAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifire_networks_list_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        HotSpot hotSpot = mDataSet.get(position);
        holder.ssid.setText(hotSpot.getSsid());

        // The cache is keyed by SSID and may return null, which the else-if checks before it calls
        // isWani.
        HotSpot cachedHotSpot = WaniHotspotsCache.getInstance().get(hotSpot.getSsid());

        // The prime check runs first, so a prime hotspot shown to a prime user gets the prime
        // badge even if the cache also marks it as Wani.
        if (hotSpot.isPrime() && App.isUserPrime) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.subtext.setVisibility(View.GONE);

            holder.networkIndicator.setVisibility(View.VISIBLE);
            holder.tagText.setText("Available on");
            holder.tagPrime.setVisibility(View.VISIBLE);
            holder.tagTrai.setVisibility(View.GONE);

        } else if (cachedHotSpot != null && cachedHotSpot.isWani()) {

            holder.ratingBar.setVisibility(View.GONE);
            holder.subtext.setVisibility(View.GONE);

            holder.networkIndicator.setVisibility(View.VISIBLE);
            holder.tagText.setText("Supports");
            holder.tagPrime.setVisibility(View.GONE);
            holder.tagTrai.setVisibility(View.VISIBLE);

        } else {
            // Below API 22 the RatingBar progress drawable is tinted by hand. The cast assumes a
            // LayerDrawable with at least three layers: layer 0 gets the disabled color, and
            // layers 1 and 2 get normalFilter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                stars.getDrawable(0).setColorFilter(ContextCompat.getColor(mContext, R.color.text_disabled), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(normalFilter);
                stars.getDrawable(2).setColorFilter(normalFilter);
            }

            // The double aggregate rating is narrowed to float for the RatingBar.
            holder.ratingBar.setRating((float) hotSpot.getAggregateRating());
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.subtext.setVisibility(View.GONE);
            holder.networkIndicator.setVisibility(View.GONE);

            // A known tag replaces the stars with a label, and an unknown tag falls back to the
            // stars. For example, tag "sharedWithMe" hides the rating and shows "Shared with you",
            // while tag "other" keeps the rating visible.
            if (hotSpot.getTag() != null) {
                holder.ratingBar.setVisibility(View.GONE);
                holder.subtext.setVisibility(View.VISIBLE);
                switch (hotSpot.getTag()) {
                    case "favourite":
                        holder.subtext.setText("Favourite");
                        break;
                    case "sharedWithMe":
                        holder.subtext.setText("Shared with you");
                        break;
                    case "myNetwork":
                        holder.subtext.setText("Owned by you");
                        break;
                    default:
                        holder.ratingBar.setVisibility(View.VISIBLE);
                        holder.subtext.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.subtext.setVisibility(View.GONE);
            }
        }

        // Recycled rows may carry state from an earlier item, so each bind resets the tint and
        // hides the spinner; the MainActivity block below may show the spinner again.
        holder.icon.setColorFilter(purpleFilter);
        holder.progressBar.setVisibility(View.GONE);

        // Only the last row hides its divider: with 5 items, position 4 gets GONE and positions 0
        // to 3 get VISIBLE.
        if (position == mDataSet.size() - 1)
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        // getType must not be null here. Any type other than "in_range" takes the distance branch.
        if (hotSpot.getType().equals("in_range")) {
            holder.actionText.setText("CONNECT");
            holder.actionText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            holder.actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.actionText.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentDark));

            // The signal icon comes from the live scan level when the SSID is in the scan map;
            // otherwise a fixed level-3 icon is shown.
            ScanResult scanResult = App.accessPointMap.get(hotSpot.getSsid());
            if (scanResult != null)
                holder.icon.setImageResource(WiFiUtils.getWifireSignalIcon(scanResult.level));
            else
                holder.icon.setImageResource(R.drawable.wifire_icon_lvl_03);

        } else {
            // For rows that are not in range, a non-null place name overrides the SSID text set
            // above.
            if (hotSpot.getPlaceName() != null)
                holder.ssid.setText(hotSpot.getPlaceName());

            // getL() must hold two non-null values at indices 0 and 1. A distance of
            // -1 or less shows the empty string resource in place of the formatted text.
            double distance = Util.distance(hotSpot.getL().get(0), hotSpot.getL().get(1));
            String distanceText = Util.getFormattedDistanceText(distance);
            if (distance > -1)
                holder.actionText.setText(distanceText);
            else
                holder.actionText.setText(mContext.getResources().getText(R.string.empty));

            // A smaller, bottom-aligned, normal-colored text sets the distance apart from the
            // accent-colored CONNECT action.
            holder.actionText.setGravity(Gravity.END | Gravity.BOTTOM);
            holder.actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.actionText.setTextColor(ContextCompat.getColor(mContext, R.color.text_normal));

            holder.icon.setImageResource(R.drawable.tilted_nav_icon);
        }

        // The connection state below is applied only inside MainActivity, and getHomeFragment must
        // return a non-null fragment there.
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;
            HomeFragment homeFragment = mainActivity.getHomeFragment();

            // Three states are possible. If the tag matches and there is no error, the row shows a
            // spinner. If the tag matches and there is an error, the action and icon come back. If
            // the tag does not match, the row is plain.
            if (homeFragment.currentUnverifiedNetworkTag != null && homeFragment.currentUnverifiedNetworkTag.equals(hotSpot.getSsid())) {
                if (homeFragment.currentErrorMessage == null) {
                    holder.actionText.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.actionText.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.actionText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
            }

            // The error layout appears only when the tag matches this SSID and an error message
            // exists, so rows that do not match always hide it.
            if (homeFragment.currentUnverifiedNetworkTag != null && homeFragment.currentErrorMessage != null && homeFragment.currentUnverifiedNetworkTag.equals(hotSpot.getSsid())) {
                holder.errorLayout.setVisibility(View.VISIBLE);
                holder.errorMessage.setText(homeFragment.currentErrorMessage);
            } else {
                holder.errorLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The views are looked up once per inflated row and reused on every rebind of this holder.
         */
        public TextView ssid, subtext;
        public ImageView icon;
        ProgressBar progressBar;
        LinearLayout networkIndicator;
        RatingBar ratingBar;
        View divider;
        public TextView actionText;
        public TextView errorMessage;
        public ImageView tagTrai, tagPrime;
        public TextView tagText;
        View errorLayout, container;

        public ViewHolder(View v) {
            super(v);
            ssid = (TextView) v.findViewById(R.id.place_name);
            subtext = (TextView) v.findViewById(R.id.private_subtext);
            actionText = (TextView) v.findViewById(R.id.wifi_extra);
            errorMessage = (TextView) v.findViewById(R.id.error_message);
            icon = (ImageView) v.findViewById(R.id.wifi_icon);
            networkIndicator = (LinearLayout) v.findViewById(R.id.network_tag);
            // The tag views are searched inside networkIndicator, so the layout must nest
            // prime_tag, trai_tag and tag_text within network_tag.
            tagPrime = (ImageView) networkIndicator.findViewById(R.id.prime_tag);
            tagTrai = (ImageView) networkIndicator.findViewById(R.id.trai_tag);
            tagText = (TextView) networkIndicator.findViewById(R.id.tag_text);
            ratingBar = (RatingBar) v.findViewById(R.id.rating_container);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_network_connection);
            divider = v.findViewById(R.id.divider);
            errorLayout = v.findViewById(R.id.error_layout);
            container = v.findViewById(R.id.container);
            // The whole row is the click target and routes to onClick below.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // This guards against a stale layout position after the list shrinks; a click that is
            // out of range does nothing.
            if (getLayoutPosition() < mDataSet.size()) {
                HotSpot hotSpot = mDataSet.get(getLayoutPosition());
                if (hotSpot.getType().equals("in_range")) {
                    if (mContext instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) mContext;
                        // onHotspotClick reports whether a connection attempt began. Only then
                        // does the row switch at once to the spinner, without waiting for a
                        // rebind.
                        boolean connectionStarted = mainActivity.getHomeFragment().onHotspotClick(hotSpot);
                        if (connectionStarted) {
                            progressBar.setVisibility(View.VISIBLE);
                            actionText.setVisibility(View.GONE);
                            icon.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Intent hotSpotMapIntent = new Intent(mContext, HotSpotMapActivity.class);
                    // putExtra with an object needs HotSpot to be Parcelable or Serializable.
                    hotSpotMapIntent.putExtra("hotspot", hotSpot);
                    mContext.startActivity(hotSpotMapIntent);

                    // The engagement event is logged after the map activity starts, with the SSID
                    // as its label.
                    AnalyticsHelper.trackEvent("Engagement", "ENG : Locate WiFire Network", hotSpot.getSsid());
                }
            }
        }
    }
}
