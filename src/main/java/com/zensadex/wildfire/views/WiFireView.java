/*
 * A card view for the home screen that shows the Wi-Fi connection, a speed test, and a list of
 * nearby hotspots. The host activity and its home fragment supply the click listeners and state
 * callbacks. stateChange restyles the header for the connectivity state, and setConnected or
 * setDisconnected fill in the title, subtitle and place image. addHotspots picks an error or hint
 * message and rebuilds the hotspot list. setSpeedTestUI and speedTestStartState move the speed
 * test area between its idle, running and finished layouts, with the button's tag marking which
 * one is shown. The header tag and the place image tag carry state between these calls.
 */
package com.zensadex.wildfire.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wifire.WiFireHelper;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.UnverifiedActivity;
import com.zensadex.wildfire.adapters.HotspotAdapter;
import com.zensadex.wildfire.cache.WaniHotspotsCache;
import com.zensadex.wildfire.enums.QuadrantState;
import com.zensadex.wildfire.fragments.HomeFragment;
import com.zensadex.wildfire.utils.HotspotMappingTask;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.utils.WiFiManager;

import java.util.ArrayList;

public class WiFireView extends LinearLayout {
    private final String TAG = "WiFireView";
    private final Context mContext;

    MainActivity mainActivity;
    ArrayList<HotSpot> hotSpots;
    /**
     * Shared across instances. While the WANI flag is set, stateChange leaves the progress dialog
     * open when internet is reached.
     */
    public static boolean waniLoginInProgress = false;
    public static boolean primeLoginInProgress = false;

    TextView titleText, subtitleText, uploadSpeedText, downloadSpeedText, errorText;
    ImageView verifiedImage;
    Button speedTestButton;
    ImageButton shareButton, favouriteButton;
    Button captiveLoginButton;

    View downloadSpeedPlaceHolder, uploadSpeedPlaceHolder, cardHeader, otherNetworksContainer,
            wifiErrorView, speedTestContainer, othersTitle;
    ProgressBar speedUploadProgress, speedDownloadProgress;

    RecyclerView hotspotListRV;
    String title, subTitle;
    HotspotAdapter adapter;

    public ProgressDialog pd = null;

    /**
     * The SRC_ATOP filters tint only the non-transparent pixels of the share and favourite icons:
     * accent colour when enabled, disabled colour otherwise.
     */
    final ColorFilter normalFilter, disabledFilter, purpleFilter;

    public WiFireView(Context context) {
        this(context, null);
    }

    public WiFireView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The context must be a MainActivity or this cast throws. Its home fragment must also be
        // available by the end of construction, because the button listeners are read from it
        // below.
        mainActivity = (MainActivity) mContext;
        pd = new ProgressDialog(mContext);
        normalFilter = new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.text_normal),PorterDuff.Mode.SRC_ATOP);
        disabledFilter = new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.text_disabled), PorterDuff.Mode.SRC_ATOP);
        purpleFilter= new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.colorAccentDark), PorterDuff.Mode.SRC_ATOP);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_wifire, this, true);

        titleText = (TextView) findViewById(R.id.connected_status_place_name);
        subtitleText = (TextView) findViewById(R.id.connected_status_text);
        verifiedImage = (ImageView) findViewById(R.id.place_image);
        uploadSpeedText = (TextView) findViewById(R.id.upload_speed_text);
        downloadSpeedText = (TextView) findViewById(R.id.download_speed_text);
        speedTestButton = (Button) findViewById(R.id.run_speedTest);
        speedTestContainer = findViewById(R.id.speed_test_container);
        speedUploadProgress = (ProgressBar) findViewById(R.id.progress_bar_speedTest_upload);
        speedDownloadProgress = (ProgressBar) findViewById(R.id.progress_bar_speedTest_download);
        downloadSpeedPlaceHolder = findViewById(R.id.horizontal_line_download);
        uploadSpeedPlaceHolder = findViewById(R.id.horizontal_line_upload);
        othersTitle = findViewById(R.id.other_networks_around_text);
        shareButton = (ImageButton) findViewById(R.id.share_network);
        favouriteButton = (ImageButton) findViewById(R.id.favorite);
        captiveLoginButton = (Button) findViewById(R.id.captive_login_button);
        hotspotListRV = (RecyclerView) findViewById(R.id.network_list);

        // hack for not scrolling RV.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        hotspotListRV.setLayoutManager(mLayoutManager);

        cardHeader = findViewById(R.id.connected_header);
        wifiErrorView = findViewById(R.id.error_layout);
        otherNetworksContainer = findViewById(R.id.other_networks_container);

        // With the one-argument constructor attrs is null, so title, subtitle and image keep the
        // layout's defaults.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.WiFireViewOptions, 0, 0);
            title = a.getString(R.styleable.WiFireViewOptions_titleText);
            setTitle(title);
            subTitle = a.getString(R.styleable.WiFireViewOptions_subtitleText);
            setSubTitle(subTitle);
            // The image is a drawable reference, read as its resource id. -1 is the default when
            // the attribute is absent; only non-negative values are applied as the image resource.
            int image = a.getResourceId(R.styleable.WiFireViewOptions_verifiedImage, -1);
            if (image > -1)
                verifiedImage.setImageResource(image);
            a.recycle();
        }

        // The four action buttons share listeners owned by the home fragment, and purgeAssets
        // detaches all of them.
        speedTestButton.setOnClickListener(mainActivity.getHomeFragment().speedTestClickListener);
        favouriteButton.setOnClickListener(mainActivity.getHomeFragment().favouriteClickListener);
        shareButton.setOnClickListener(mainActivity.getHomeFragment().shareClickListener);
        captiveLoginButton.setOnClickListener(mainActivity.getHomeFragment().redirectLogin);

    }

    public void setTitle(String text) {
        titleText.setText(text);
    }

    public void setSubTitle(String text) {
        subtitleText.setText(text);
    }

    public void resetSpeedTestUI(){
        // The pair (-1, -1) is the sentinel that setSpeedTestUI treats as the idle layout.
        setSpeedTestUI(-1,-1);

    }
    /**
     * Callers pass -1 for a value not yet measured. The reset branch needs both values to be
     * exactly -1, while any value above -0.5 counts as measured. For example, (12.3, -1) shows the
     * download rate and swaps the upload placeholder for a spinner, and a later (12.3, 4.5) also
     * shows the upload rate and finishes the test.
     */
    public void setSpeedTestUI(double down, double up){
        if ((up==-1) && (down==-1)){
            speedDownloadProgress.setVisibility(View.INVISIBLE);
            downloadSpeedText.setVisibility(View.INVISIBLE);
            downloadSpeedPlaceHolder.setVisibility(View.VISIBLE);
            speedUploadProgress.setVisibility(View.INVISIBLE);
            uploadSpeedText.setVisibility(View.INVISIBLE);
            uploadSpeedPlaceHolder.setVisibility(View.VISIBLE);
            // A null tag marks the idle state. speedTestStartState sets "stop" and a finished run
            // sets "reset".
            speedTestButton.setTag(null);
            speedTestButton.setText(R.string.run_speedtest);
            View upSpeed = speedTestContainer.findViewById(R.id.upload_speed_area);
            View downSpeed = speedTestContainer.findViewById(R.id.download_speed_area);
            upSpeed.setVisibility(INVISIBLE);
            downSpeed.setVisibility(INVISIBLE);

        }else {
            boolean finished = false;
            if (down > -0.5) {
                speedDownloadProgress.setVisibility(View.INVISIBLE);
                downloadSpeedText.setVisibility(View.VISIBLE);
                downloadSpeedText.setText(Util.rateToString(down));
                uploadSpeedPlaceHolder.setVisibility(View.INVISIBLE);
                speedUploadProgress.setVisibility(View.VISIBLE);
            }
            // Only a measured upload value ends the test, so a download-only update leaves the
            // upload spinner running.
            if (up > -0.5) {
                speedUploadProgress.setVisibility(View.INVISIBLE);
                uploadSpeedText.setVisibility(View.VISIBLE);
                uploadSpeedText.setText(Util.rateToString(up));
                finished = true;
            }
            if (finished) {
                speedTestButton.setText("RESET");
                speedTestButton.setTag("reset");
                // The fragment takes upload first and download second, which is the reverse of
                // this method's parameter order.
                mainActivity.getHomeFragment().finishedSpeedTest(up, down);
            }
        }
    }

    /**
     * The header tag is "connected" only after WIFI_INTERNET, and the local and captive states
     * clear it. CHECKING_CONNECTIVITY reads it, so a card that is already connected keeps its
     * subtitle during a recheck.
     */
    public void stateChange(WiFiState state, QuadrantState quadState){
        Log.d(TAG, "stateChange " + state.name() + " "+ quadState.name());
        String ssid = WiFireHelper.getCurrentSsid(mContext);
        switch(state){
            case CHECKING_CONNECTIVITY:
                if (cardHeader.getTag() == null) {
                    setSubTitle(mContext.getString(R.string.state_cheking_connection));
                }
                break;
            case WIFI_INTERNET:
                cardHeader.setBackgroundResource(R.drawable.card_header_bg);
                titleText.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                subtitleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_new_normal));
                if (!waniLoginInProgress){
                    pd.dismiss();
                }

                if (WiFireMaster.isPrimeNetwork(ssid) && App.isUserPrime) {
                    setPrimeImage();
                    shareButton.setImageResource(R.drawable.ic_logout);
                } else {
                    shareButton.setImageResource(R.drawable.ic_share_resized_purple);
                }
                // Only QUADRANT_1 puts the SSID into the subtitle.
                if (quadState == QuadrantState.QUADRANT_1)
                    setSubTitle(ssid+" -- Connected");
                else
                    setSubTitle("Connected");
                enableShare(true);
                // Favourite is enabled only for an SSID that is a known place or has a provider,
                // and even then not when the SSID is pre-seeded.
                if (App.hotSpotMap.containsKey(ssid) || Util.hasProviderForSSID(ssid))
                    enableFavourite((!Util.isPreSeeded(ssid)));
                else
                    enableFavourite(false);

                MainActivity mainActivity = (MainActivity) mContext;
                // The static flag is consumed once: it is cleared before asking, so the add-place
                // prompt appears only on the first internet state after the flag is set.
                if (MainActivity.pendingAddPlace) {
                    MainActivity.pendingAddPlace = false;
                    mainActivity.addPlaceAsker();
                }

                captiveLoginButton.setVisibility(GONE);
                speedTestContainer.setVisibility(View.VISIBLE);
                cardHeader.setTag("connected");
                break;
            case WIFI_LOCAL:
                enableShare(false);
                enableFavourite(false);
                cardHeader.setTag(null);
                cardHeader.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorActionBar));
                titleText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                subtitleText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                speedTestContainer.setVisibility(GONE);

                // A local-only network whose hotspot entry is marked force-captive does not break
                // here. It falls through to the captive branch below and shows the login button
                // instead of the limited message.
                HotSpot hotspot = App.hotSpotMap.get(ssid);
                if ((hotspot == null) || (!hotspot.isForceCaptive())){
                    setSubTitle(mContext.getString(R.string.state_limited));
                    captiveLoginButton.setVisibility(GONE);
                    break;
                }
                // forced captive hotspots fall through to the captive portal handling
            case WIFI_CAPTIVE_PORTAL:
                cardHeader.setTag(null);
                enableShare(false);
                enableFavourite(false);
                cardHeader.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorActionBar));
                titleText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                subtitleText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                setSubTitle(mContext.getString(R.string.state_captive));
                speedTestContainer.setVisibility(GONE);
                captiveLoginButton.setVisibility(View.VISIBLE);
                // The PRIME login text and logout icon appear only when the SSID is a PRIME
                // network and the user is PRIME. Every other case gets a per-SSID login label and
                // the share icon.
                if (ssid != null && WiFireMaster.isPrimeNetwork(ssid) && App.isUserPrime) {
                    setPrimeImage();
                    captiveLoginButton.setText("Login with PRIME");
                    shareButton.setImageResource(R.drawable.ic_logout);
                } else {
                    captiveLoginButton.setText("Login to " + ssid);
                    shareButton.setImageResource(R.drawable.ic_share_resized_purple);
                }
                break;

        }
    }

    /**
     * The card is redrawn only when something visible must change. That happens when the place
     * image's visibility disagrees with whether the SSID is in the hotspot map, or when the caller
     * reports a background change. For example, a known SSID whose image is already visible, with
     * no background change, leaves everything as it is.
     */
    public void setConnected(@Nullable HotSpot hotSpot, String ssid,boolean isBackgroundChanged) {
        boolean isPlaceSsid = App.hotSpotMap.containsKey(ssid);

        if ((isPlaceSsid && verifiedImage.getVisibility() != VISIBLE) || (!isPlaceSsid && verifiedImage.getVisibility() == VISIBLE) || isBackgroundChanged) {

            clearConnectivityErrors();

            titleText.setVisibility(VISIBLE);
            subtitleText.setVisibility(VISIBLE);

            enableShare(true);
            favouriteButton.setVisibility(VISIBLE);
            shareButton.setVisibility(VISIBLE);

            // Redrawing always returns the speed test area to its idle layout.
            resetSpeedTestUI();

            if (hotSpot != null && hotSpot.getPlaceID() != null) {
                // The image tag is compared with the hotspot's place ID. The tag is cleared before
                // a fetch so a stale ID never matches, and an ID that already matches skips the
                // fetch.
                if (verifiedImage.getTag() == null //image not set previously
                        || !verifiedImage.getTag().equals(hotSpot.getPlaceID())) {
                    verifiedImage.setTag(null);
                    mainActivity.getHomeFragment().fetchPlaceImage(hotSpot.getPlaceID());
                }
                verifiedImage.setOnClickListener(mainActivity.getHomeFragment().placeDetailClickListener(hotSpot.getPlaceID()));
            }

            if (isPlaceSsid) {
                enableFavourite(!Util.isPreSeeded(ssid));
                verifiedImage.setVisibility(VISIBLE);
            } else {
                enableFavourite(false);
                resetPlaceImage(true);
            }

            // A network counts as WANI if the cached hotspot says so or WiFireMaster recognises
            // the SSID. With a null SSID it stays false, and the title then gets no compliance
            // suffix.
            boolean isWani = false;
            if (ssid != null){
                HotSpot cachedHotSpot = WaniHotspotsCache.getInstance().get(ssid);
                if ((cachedHotSpot != null && cachedHotSpot.isWani()) || WiFireMaster.isWaniNetwork(ssid)) {
                    isWani = true;
                } else {
                    isWani = false;
                }
            }

            // When the hotspot has a place name, that name becomes the title and the hotspot's own
            // SSID goes in the subtitle. Otherwise the raw SSID is the title and the subtitle is
            // just "Connected".
            if (hotSpot != null && hotSpot.getPlaceName() != null) {
                if (isWani) {
                    setTitle(hotSpot.getPlaceName() + " (TRAI Compliant)");
                } else {
                    setTitle(hotSpot.getPlaceName());
                }

                setSubTitle(hotSpot.getSsid()+" -- Connected");
            } else {
                if (isWani) {
                    setTitle(ssid + " (TRAI Compliant)");
                } else {
                    setTitle(ssid);
                }

                setSubTitle("Connected");
            }
            findViewById(R.id.divider).setVisibility(VISIBLE);
            Log.d(TAG, "setConnected");
        }

    }

    /**
     * Returns the card to its not-connected look: a generic title, no subtitle, actions or speed
     * test, and a hidden placeholder image.
     */
    public void setDisconnected() {
        titleText.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        favouriteButton.setVisibility(View.GONE);
        speedTestContainer.setVisibility(View.GONE);
        captiveLoginButton.setVisibility(GONE);
        titleText.setTextColor(ContextCompat.getColor(mContext, R.color.text_new_normal));
        setTitle(mContext.getString(R.string.wifire_networks));

        findViewById(R.id.divider).setVisibility(View.GONE);

        resetPlaceImage(true);

        cardHeader.setBackgroundResource(R.drawable.card_header_bg);
    }

    public void noWiFireNetworkInRange() {
        resetNetworksInRange();
        otherNetworksContainer.setVisibility(View.GONE);
    }

    /**
     * Empties the current list in place and rebuilds the adapter from it. It does nothing visible
     * before the first addHotspots call, because the list is still null then.
     */
    public void resetNetworksInRange() {
        if (hotSpots != null)
            hotSpots.clear();
        updateList();
    }


    /**
     * When not connected, the error view shows the first failing check in this order: location
     * off, location permission missing, Wi-Fi and background scanning both off, no internet. If
     * all pass, it shows a no-hotspots message that opens the unverified list. When nearby
     * hotspots exist, the location and internet messages use their softer wording.
     */
    public void addHotspots(ArrayList<HotSpot> resultList, boolean connected) {
        final MainActivity mainActivity = (MainActivity) mContext;
        TextView errorText = (TextView) wifiErrorView.findViewById(R.id.error_text);
        ImageView errorImage = (ImageView) wifiErrorView.findViewById(R.id.error_icon);

        if (!connected) {

            boolean hotspotsNearby = (resultList.size() > 0);

            wifiErrorView.setVisibility(View.VISIBLE);
            errorImage.setVisibility(VISIBLE);
            if (!Util.isLocationEnabled()) {
                errorText.setText("Enable location for more accurate network detection");
                if (!hotspotsNearby) {
                    errorText.setText(R.string.enable_location_for_wifi);
                }
                errorImage.setImageResource(R.drawable.ic_location_off_black_48dp);

                wifiErrorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.enableLocationDialog(false, true);
                    }
                });
            } else if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                errorText.setText("Allow location access for more accurate network detection");
                errorImage.setImageResource(R.drawable.ic_location_off_black_48dp);
                if (!hotspotsNearby) {
                    errorText.setText(R.string.enable_location_permission_for_wifi);
                }

                wifiErrorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionsManager.requestPermission(PermissionsManager.PERMISSION_LOCATION, mainActivity);
                    }
                });
            } else if (!WiFiManager.isWiFiOn() && !WiFiManager.isBackgroundScanningOn()) {
                errorText.setText("Enable WiFi to see networks in range");
                errorImage.setImageResource(R.drawable.icon_wifidisabled_small);

                wifiErrorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.wifiManager.setWifiEnabled(true);
                    }
                });
            } else if (!Util.isInternetConnected()) {
                errorText.setText("Enable internet for more accurate network detection");
                if (!hotspotsNearby) {
                    errorText.setText("Enable internet to see networks in range");
                }
                errorImage.setImageResource(R.drawable.icon_wifidisabled_small);
                // The no-internet message offers no action, so any listener left from an earlier
                // message is removed.
                wifiErrorView.setOnClickListener(null);
            } else {
                errorText.setText(R.string.no_hotspots_nearby);
                errorImage.setVisibility(GONE);

                wifiErrorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.startActivity(new Intent(mainActivity, UnverifiedActivity.class));
                    }
                });

            }
        } else {
            wifiErrorView.setVisibility(View.GONE);
        }

        // An empty result does not replace the shown list while connected or while either mapping
        // task is running. It returns before the header of other networks is touched, so the
        // previous list and header stay as they were.
        if (resultList.size() < 1 && (connected || HotspotMappingTask.isRunning || HomeFragment.isTaskRunning))
            return;

        // The list is copied, so later changes to the caller's list don't reach the adapter.
        hotSpots = new ArrayList<>(resultList);
        updateList();
        // The header for other networks is hidden when not on Wi-Fi, and also when the result is
        // empty while an error message is showing.
        if (!Util.isWiFiConnected()) {
            othersTitle.setVisibility(GONE);
        } else if (resultList.size() < 1 && wifiErrorView.getVisibility() == View.VISIBLE) {
            othersTitle.setVisibility(GONE);
        } else
            othersTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Only rebuilds the adapter from the current list; the error view is left unchanged.
     */
    public void clearConnectivityErrors() {
        updateList();
    }

    /**
     * Switches to the running layout: the button is tagged "stop", placeholders are replaced by
     * both speed areas, and the download spinner shows. setSpeedTestUI later swaps the spinners
     * for rates.
     */
    public void speedTestStartState() {
        speedTestButton.setText("STOP");
        speedTestButton.setTag("stop");
        downloadSpeedText.setVisibility(View.INVISIBLE);
        speedDownloadProgress.setVisibility(View.VISIBLE);
        View upSpeed = speedTestContainer.findViewById(R.id.upload_speed_area);
        View downSpeed = speedTestContainer.findViewById(R.id.download_speed_area);
        downloadSpeedPlaceHolder.setVisibility(GONE);
        uploadSpeedPlaceHolder.setVisibility(GONE);
        upSpeed.setVisibility(VISIBLE);
        downSpeed.setVisibility(VISIBLE);
    }


    public ImageView getPlaceImageView() {
        return verifiedImage;
    }

    /**
     * Changes only the icon. Whether the button is enabled is controlled separately by
     * enableFavourite.
     */
    public void setFavourite(boolean favourite) {
        if (favourite)
            favouriteButton.setImageResource(R.drawable.ic_fav_coloured);
        else
            favouriteButton.setImageResource(R.drawable.ic_fav_borderless);
    }

    public void enableShare(boolean enabled) {
        shareButton.setEnabled(enabled);
        if (enabled)
            shareButton.setColorFilter(purpleFilter);
        else
            shareButton.setColorFilter(disabledFilter);
    }

    public void enableFavourite(boolean enabled) {
        favouriteButton.setEnabled(enabled);
        if (enabled)
            favouriteButton.setColorFilter(purpleFilter);
        else
            favouriteButton.setColorFilter(disabledFilter);
    }

    /**
     * The tag is cleared so the next setConnected with a place ID fetches the image again. The
     * click handler for place details is also removed.
     */
    private void resetPlaceImage(boolean hide) {
        if (hide)
            verifiedImage.setVisibility(GONE);
        verifiedImage.setTag(null);
        verifiedImage.setImageResource(R.drawable.location_placeholder_small);
        verifiedImage.setOnClickListener(null);
    }

    /**
     * The tag is cleared here too, so after showing PRIME artwork a later place hotspot always
     * triggers a new image fetch.
     */
    private void setPrimeImage() {
        verifiedImage.setTag(null);
        verifiedImage.setImageResource(R.drawable.prime_background);
        verifiedImage.setOnClickListener(null);

    }

    /**
     * Empties the list and detaches the button listeners taken from the home fragment. forceKill
     * also drops the place image and its click handler, and the null check guards only that part.
     */
    public void purgeAssets(boolean forceKill) {
        resetNetworksInRange();
        if ((verifiedImage != null) && (forceKill)) {
            verifiedImage.setImageDrawable(null);
            verifiedImage.setOnClickListener(null);
        }
        speedTestButton.setOnClickListener(null);
        favouriteButton.setOnClickListener(null);
        shareButton.setOnClickListener(null);
        captiveLoginButton.setOnClickListener(null);
    }

    /**
     * A new adapter is built on each call rather than refreshing the old one. It does nothing
     * while hotSpots is still null.
     */
    private void updateList(){
        if (hotSpots != null) {
            adapter = new HotspotAdapter(hotSpots, mContext);
            hotspotListRV.setAdapter(adapter);
        }
    }

    /**
     * Like clearConnectivityErrors, this only rebuilds the list adapter from the current hotspots.
     */
    public void showConnectionError() {
        updateList();
    }
}
