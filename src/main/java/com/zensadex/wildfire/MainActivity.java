/*
 * Runs the two-tab main screen: a parallax map header with a nearby-hotspot count above a pager of
 * home and profile pages, a floating add-network menu and many dialogs. Local broadcasts
 * registered in onStart and dropped in onStop mostly feed getState, and changeState rebroadcasts
 * the resulting QuadrantState as "home_state_update". Location comes from a single LocationManager
 * fix or, when location is off or not permitted but data is up, from a GeoIP lookup. Both paths
 * end in performPostLocationUpdateActions, which moves the map and opens one GeoFire query that
 * fills the count. Activity results return by request code, and notification actions and deep
 * links arrive through onNewIntent, which onCreate also calls.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.dialogFragments.AddHotSpotDialog;
import com.zensadex.wildfire.dialogFragments.AddMyNetworkListDialog;
import com.zensadex.wildfire.dialogFragments.AddPlaceRequestDialog;
import com.zensadex.wildfire.dialogFragments.BadgeDescriptionDialog;
import com.zensadex.wildfire.dialogFragments.BadgeUnlockDialog;
import com.zensadex.wildfire.dialogFragments.ConnectToNetworkDialog;
import com.zensadex.wildfire.dialogFragments.EnableLocationDialog;
import com.zensadex.wildfire.dialogFragments.NetworkRatingDialog;
import com.zensadex.wildfire.dialogFragments.NetworkSharedDialog;
import com.zensadex.wildfire.dialogFragments.RateUsDialog;
import com.zensadex.wildfire.dialogFragments.ShareDialog;
import com.zensadex.wildfire.enums.QuadrantState;
import com.zensadex.wildfire.fragments.CaptiveFeedBackFragment;
import com.zensadex.wildfire.fragments.DataWallPopupFragment;
import com.zensadex.wildfire.fragments.HomeFragment;
import com.zensadex.wildfire.fragments.PermissionFragment;
import com.zensadex.wildfire.fragments.ProfileFragment;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.receivers.BootReceiver;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.BaseActivity;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.utils.ViewHelper;
import com.zensadex.wildfire.utils.WiFiManager;
import com.zensadex.wildfire.views.AnimationFactory;
import com.zensadex.wildfire.views.CircleTransform;
import com.zensadex.wildfire.views.CustomMapFragment;
import com.zensadex.wildfire.views.CustomViewPager;
import com.zensadex.wildfire.views.TabBarView;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Google API client callback, its own scroll callback for the parallax
 * header and its own GeoFire listener for the nearby-hotspot query, so those results all land in
 * the methods below.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ObservableScrollViewCallbacks, GeoQueryEventListener {
    /**
     * Pager positions. PagerAdapter.getItem maps 0 to the home fragment and 1 to the profile
     * fragment, and both onPageSelected and the ripple listener switch on these same values.
     */
    public static final int PAGE_WIFIRE = 0;
    public static final int PAGE_PROFILE = 1;
    SharedPreferences sp;
    /**
     * Gate read by shouldUpdate. The state, location-state and disconnected Wi-Fi broadcasts only
     * recompute the quadrant while this is true. onCreate sets it, and wifiReceiver sets it again
     * after every connected broadcast.
     */
    public boolean updateable = false;
    /**
     * Static so other classes can set them. connectedToCaptive is consumed by the next changeState
     * call, which clears it and refreshes App's network state before broadcasting. onCreate resets
     * pendingAddPlace to false.
     */
    public static boolean pendingAddPlace, connectedToCaptive;
    public WifiManager wifiManager;
    /**
     * Hotspot matched to the connected SSID by getState. A place-picker result writes the chosen
     * place's id, name and coordinates into it before it is sent to HotSpotService.
     */
    public HotSpot currentHotSpot;
    /**
     * Replaced by a fresh HSPlace on every successful place-picker result, and cleared by getState
     * whenever Wi-Fi is not connected.
     */
    public HSPlace currentPlace;
    /**
     * One-shot flag read by captiveReceiver. A captive-portal broadcast starts captive login only
     * when this is true and a user id exists, and the flag is cleared first, so a repeated
     * broadcast does nothing.
     */
    public static boolean initiatedConnection = false;
    /**
     * Set when the auth listener finds no user. While it stays true, every onResume launches
     * LoginActivity with request code 901; login results 902 and 906 clear it.
     */
    boolean loginInitiated = false;
    /**
     * Static so code outside the activity can read whether the screen is showing. onCreate and
     * onResume set it to true, and onPause sets it to false.
     */
    public static boolean isInForeground = false;
    private ObservableScrollView mScrollView;
    Context mContext;
    public static boolean hotspotAddedByUser = false;
    /**
     * Static flag consumed by the place-picker result. If it is set when a nearby place is
     * accepted, it is cleared and the "saviour" badge is added, once per setting.
     */
    public static boolean placeAddedBySaviour = false;
    private String currentPassword;
    Toolbar toolbar;
    ActionBar actionBar;
    /**
     * Wraps forceLocationUpdate behind a permission check and a location-enabled check. It is
     * invoked through run(), so the body executes synchronously on the calling thread, which is
     * the main thread in onRequestPermissionsResult.
     */
    Thread updateLocation = new Thread(new Runnable() {
        @Override
        public void run() {
            if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION) && Util.isLocationEnabled())
                forceLocationUpdate();
        }
    });
    final int mParallaxImageHeight = 384;
    /**
     * Count of keys entered by this activity's GeoFire query; nothing here decrements it.
     * onGeoQueryReady displays it, and the location receiver, ripple listener and
     * forceLocationUpdate use it to decide whether the GeoIP hint shows.
     */
    int nearbyHotspotCount = 0;
    private int hotspotCount = 0;
    FrameLayout mMapView;
    CustomMapFragment map;
    CustomViewPager mViewPager;
    PagerAdapter pagerAdapter;
    final int PAGE_COUNT = 2;
    TabBarView tabBarView;
    View rippleView;
    AnimationSet rippleAnim;
    View headerProfile, backgroundBottom, overlay, mapOverlay, mapOverLap;
    TextView userHeaderName, userHeaderPoints, userHeaderPhone, userHeaderEmail, hotspotCountNumber, hotspotCountText, hotspotCountEnableLocationText;
    ImageView userHeaderPic, userHeaderBadge;
    FloatingActionButton fabMain, fabAddToMyNetworks, fabAddToPublic;
    LinearLayout fabAddToPublicContainer, fabAddToMyNetworksContainer;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Stays -1 until Branch rewards load in setUserData, and then holds the credit balance.
     */
    int userPoints = -1;
    /**
     * Result of the last captive login started from a CAPTIVE_LOGIN intent. When it is false,
     * granting all permissions in onRequestPermissionsResult retries the login.
     */
    private boolean captiveStartSucceeded = true;
    RelativeLayout hotspotCountParent;
    /**
     * A connected broadcast always recomputes the state and re-enables updates. A disconnected
     * broadcast only recomputes it while updateable is true.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            if (Util.isWiFiConnected()) {
                changeState(getState());
                // Set after changeState, so the connected path runs even when updates had been
                // off.
                updateable = true;
            } else {
                if (shouldUpdate())
                    changeState(getState());
            }

        }
    };
    BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {

            if (shouldUpdate())
                changeState(getState());
        }
    };
    /**
     * Handles "locationUpdate". It shows the GeoIP hint only when the fix came from GeoIP and
     * hotspots were found, choosing the wording by whether permission is missing or only location
     * is off. It recenters the map whenever the intent carries a location.
     */
    BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // The location extra may be absent, and then only the hint is updated.
            Location location = i.getParcelableExtra("location");
            if (LocationProvider.isLocationFromGeoIP && nearbyHotspotCount > 0) {
                if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                    hotspotCountEnableLocationText.setText(R.string.geoip_allow_location);
                } else {
                    hotspotCountEnableLocationText.setText(R.string.geoip_enable_location);
                }
                // The hint belongs to the map header, so it is made visible only while the WiFire
                // page is selected.
                if (mViewPager.getCurrentItem() == PAGE_WIFIRE)
                    hotspotCountEnableLocationText.setVisibility(View.VISIBLE);
            } else {
                hotspotCountEnableLocationText.setVisibility(View.GONE);
            }
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                moveMap(latLng);
            }

        }
    };
    /**
     * Re-reads App.isUserPrime through updateUserPrimeBadge whenever "updatedPrimeStatus" is
     * broadcast.
     */
    BroadcastReceiver primeStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            updateUserPrimeBadge();
        }
    };
    /**
     * The badge dialog is posted to the pager's message queue, so it is shown on the main thread
     * after this broadcast returns. If there is no pager yet, the event is dropped.
     */
    BroadcastReceiver badgeUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            final String badge = i.getStringExtra("badgeName");
            if (mViewPager != null) {
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        badgeUnlocked(badge);
                    }
                });
            }
        }
    };
    /**
     * A broadcast with a null key is ignored. Otherwise the shared-network dialog opens in its
     * expired form, with null password and sender.
     */
    BroadcastReceiver sharedNetworkExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            final String key = i.getStringExtra("key");
            final String ssid = i.getStringExtra("ssid");
            if (key != null) {
                if (mViewPager != null) {
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            newSharedNetworkAdded(key, ssid, null, null, true);
                        }
                    });
                }
            }
        }
    };
    /**
     * Turns a captive-portal broadcast into a captive login only for a connection this app started
     * (see initiatedConnection), and only with a known user id.
     */
    BroadcastReceiver captiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String id = Util.getUserId();
            // Checking and clearing the flag before starting login means two quick broadcasts
            // start at most one login.
            if (id != null && initiatedConnection) {
                initiatedConnection = false;
                if (mContext != null)
                    Util.startCaptiveLogin((Activity) mContext);
            }
        }
    };
    /**
     * On API levels above 22, turning location off or revoking permission clears the cached scan
     * results in App.accessPointMap. Turning it on starts a fresh Wi-Fi scan and hides the GeoIP
     * hint. On every level the quadrant is then recomputed when updates are allowed.
     */
    BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!Util.isLocationEnabled() || !PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                    App.accessPointMap.clear();
                } else {
                    if (wifiManager != null)
                        wifiManager.startScan();
                    // The "enable location" prompt in the count text is blanked only while no
                    // GeoFire query exists; once one exists, onGeoQueryReady writes that text.
                    if (geoQuery == null) {
                        if (hotspotCountText != null)
                            hotspotCountText.setText("");
                    }
                    hotspotCountEnableLocationText.setVisibility(View.GONE);
                }
            }
            if (shouldUpdate())
                changeState(getState());
        }
    };

    /**
     * Order matters. The map fragment and initUI must come first, because the auth listener,
     * onNewIntent and the location check below touch pager, FAB and count views. Then the Google
     * API client connects, the GeoIP queue is made, and the launch intent is handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // Uses the application context's WifiManager. An immediate scan and the current connection
        // info seed App.currentNetwork before any broadcast arrives.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiManager.startScan();
        App.currentNetwork = wifiManager.getConnectionInfo();
        updateable = true;
        pendingAddPlace = false;
        // The default preferences hold badge and popup flags; login details live separately in the
        // "login" preferences file.
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Initialize Map Fragment
        Location myLoc = Util.getLocation(mContext);
        // With no last known location the map starts at latitude 0, longitude 0. The first real
        // fix later moves it through moveMap.
        double lat = 0, lng = 0;
        if (myLoc != null) {
            lat = myLoc.getLatitude();
            lng = myLoc.getLongitude();
        }
        LatLng myLatLng = new LatLng(lat, lng);
        // The fragment is added without a tag; the map field is the only reference used afterwards
        // by moveMap and onKeyEntered.
        map = CustomMapFragment.newInstance(myLatLng);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_map, map);
        fragmentTransaction.commit();

        //Initialize all UI elements
        initUI();

        //GeoFire setup
        isInForeground = true;
        // Field read when performPostLocationUpdateActions creates the GeoFire query, so query
        // events come back to this activity.
        geoQueryEventListener = this;

        // Handles only the first auth state reported, because the listener removes itself at the
        // end. A signed-in user whose stored uid starts with "phone:" must also have a stored
        // phone number, or login restarts. Any other stored uid, including none, triggers logout.
        // No user at all starts login and sets loginInitiated.
        App.mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // This local shadows the sp field and reads the "login" file, not the default
                // preferences.
                SharedPreferences sp = MainActivity.this.getSharedPreferences("login", MODE_PRIVATE);
                if (user != null) {
                    Log.d("Auth", "User logged in");

                   /* Don't let user in without login prompt */
                    String uid = sp.getString("uid", null);
                    if (uid != null && uid.startsWith("phone:")) {
                        String phoneNumber = sp.getString("phone_number", null);
                        if (phoneNumber == null) {
                            Util.startLogin(MainActivity.this, null);
                        } else {
                            // The FAB stays hidden while the permission screen or data-wall popup
                            // covers the main holder; onResume shows it again only when neither
                            // fragment is present.
                            fabMain.hide();

                            if (!PermissionsManager.checkPermissionAccess(PermissionsManager.ALL)) {
                                getSupportFragmentManager().beginTransaction().add(R.id.main_holder, PermissionFragment.newInstance(), "PermissionFragment").commit();
                            } else {
                                // The data-wall popup is shown at most once. Its flag is written
                                // false right after the replace is committed, and the popup is
                                // only reached when every permission is already granted.
                                boolean popupNotDone = sp.getBoolean("show_data_wall_popup", true);
                                if (popupNotDone) {
                                    dataWallPopupFragment = new DataWallPopupFragment();
                                    FragmentManager fm = getSupportFragmentManager();
                                    fm.beginTransaction().replace(R.id.main_holder, dataWallPopupFragment, "").commit();
                                    sp.edit().putBoolean("show_data_wall_popup", false).apply();
                                }
                            }
                        }
                    } else {
                        Log.d("Auth", "Logged out for migration");
                        Util.logout(MainActivity.this, "Session expired. Please login again");
                    }

                } else {
                    // Makes each later onResume relaunch LoginActivity until a login result clears
                    // the flag.
                    loginInitiated = true;
                    Util.startLogin(MainActivity.this, null);
                }

                App.mAuth.removeAuthStateListener(this);
            }
        });


        //Google Api
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .addApi(AppIndex.API)
                .build();
        // Connects only when idle, so a connect already in flight is not repeated; onStart applies
        // the same guard.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        //Geoip setup
        geoipRequestQueue = Volley.newRequestQueue(this);

        //Analytics
        AnalyticsHelper.trackEvent("Engagement", "ENG: Open app");

        // Sends the launch intent through the same handler as later intents, so notification
        // actions and deep links also work on a cold start. It needs initUI to have run, because
        // it may switch pager pages.
        onNewIntent(getIntent());

        // GeoFire index over App.hotSpotBase. It must exist before
        // performPostLocationUpdateActions builds the query.
        geoFire = new GeoFire(App.hotSpotBase);

        //Ask to enable location when it is off or not permitted
        if (!Util.isLocationEnabled() || !PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
            // Until a fix is possible, the count line asks the user to enable location instead of
            // showing a number, and the GeoIP hint stays hidden.
            hotspotCountText.setText(getString(R.string.enable_location));
            hotspotCountEnableLocationText.setVisibility(View.GONE);
        }

        //Badge unlock pop-up
        String lastBadge = sp.getString("new_badge", null);
        // A badge stored under "new_badge" is shown again on every launch for as long as it stays
        // in the preferences.
        if (lastBadge != null)
            badgeUnlocked(lastBadge);

        //Notification nudge alarm
        BootReceiver.setNudgeNotificationAlarm(mContext);

    }

    /**
     * The overlay's visibility doubles as the menu-open flag. Opening shows the overlay, rotates
     * the main FAB from 0 to 45 degrees and shows both add buttons; closing reverses each step.
     */
    private void animateFAB() {
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.setVisibility(View.GONE);
            fabMain.startAnimation(AnimationFactory.getRotateAnimation(45F, 0F));
            fabAddToMyNetworks.hide();
            fabAddToPublic.hide();
        } else {
            overlay.setVisibility(View.VISIBLE);
            fabMain.startAnimation(AnimationFactory.getRotateAnimation(0F, 45F));
            fabAddToMyNetworks.show();
            fabAddToPublic.show();
        }
    }

    /**
     * Handles notification and deep-link intents, both at launch (called from onCreate) and for
     * later deliveries to the running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a non-null action reaches this switch. Intents without one go straight to the tab
        // and analytics extras below.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                // View intents are only logged; their data plays no further part here.
                case Intent.ACTION_VIEW:
                    Log.d("App indexing action", action);
                    String data = intent.getDataString();
                    if (data != null)
                        Log.d("App indexing data", data);
                    break;

                case "CONNECT_TO_NETWORK":
                    String networkSsid = intent.getStringExtra("ssid");
                    HotSpot hotSpotToConnect = intent.getParcelableExtra("hotSpot");
                    AnalyticsHelper.trackEvent("Notifications", "Connect to free wifi clicked", networkSsid);
                    showConnectToNetworkDialog(hotSpotToConnect, networkSsid);
                    break;

                case "RATING":
                    HotSpot hotSpot = intent.getParcelableExtra("hotspot");
                    String fireBaseKey = intent.getStringExtra("key");
                    String ssid = intent.getStringExtra("ssid");
                    showNetworkRatingDialog(hotSpot, fireBaseKey, ssid);
                    break;
                case "CAPTIVE_LOGIN":
                    // The outcome is kept so that onRequestPermissionsResult can retry captive
                    // login once all permissions are granted.
                    captiveStartSucceeded = Util.startCaptiveLogin(this);
                    break;

            }
        }

        // These extras are read on every intent, including those that also carried one of the
        // actions above.
        String fromNotification = intent.getStringExtra("wasStartedFromWiFireNotificationClick");
        String switchToTab = intent.getStringExtra("switchToTab");
        String ssid = intent.getStringExtra("ssid");

        // A "switchToTab" extra takes precedence over the notification extra. Only the value
        // "profile" changes the page, but any value re-shows a pending badge.
        if (switchToTab != null) {
            if (switchToTab.equals("profile"))
                mViewPager.setCurrentItem(PAGE_PROFILE);
            String lastBadge = sp.getString("new_badge", null);
            if (lastBadge != null)
                badgeUnlocked(lastBadge);
        } else if (fromNotification != null) {
            mViewPager.setCurrentItem(PAGE_WIFIRE);
        }

        // Each notification type is tracked under its own event; an unrecognised value is tracked
        // by none of them.
        if (fromNotification != null) {
            switch (fromNotification) {
                case "connect":
                    AnalyticsHelper.trackEvent("Notifications", "Connect to free wifi clicked", ssid);
                    break;
                case "rating":
                    AnalyticsHelper.trackEvent("Notifications", "Rate network clicked", ssid);
                    break;
                case "nudge":
                    AnalyticsHelper.trackEvent("Notifications", "Nudge clicked");
                    break;
                case "other":
                    AnalyticsHelper.trackEvent("Notifications", "Other clicked");
                    break;
            }
        }

        // Branch init
        Branch branch = Branch.getAutoInstance(getApplicationContext());
        // The Branch identity is set only when a user id is known, so a session started before
        // login is not tied to a user.
        String id = Util.getUserId();
        if (id != null) {
            branch.setIdentity(id);
        }


        // A deep link carrying both "ssid" and "sharedBy" adds a shared network. Each field is
        // read in its own try block, so a missing field leaves only that value null while the
        // others are still read.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.i("BranchConfigTest", "deep link data received");
                    if (referringParams.has("ssid") && referringParams.has("sharedBy")) {
                        Long expiresOn = null;
                        String dbKey = null, ssid = null, sharedBy = null, password = null;
                        try {
                            expiresOn = referringParams.getLong("expiresOn");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            dbKey = referringParams.getString("hotspotDBKey");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            password = referringParams.getString("password");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            sharedBy = referringParams.getString("sharedBy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            ssid = referringParams.getString("ssid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A link expiring within the next 30 seconds counts as already expired.
                        // Example: expiresOn = now + 20,000 ms is not above now + 30,000 ms, so
                        // only the expired dialog appears and nothing is stored. A link without
                        // expiresOn is always stored.
                        if (expiresOn != null && expiresOn <= System.currentTimeMillis() + 30 * 1000) { // Shared network already expired
                            newSharedNetworkAdded(dbKey, ssid, password, sharedBy, true);
                        } else {
                            // The network is handed to WiFiManager, saved in the local favourites
                            // table as "sharedWithMe" and synced through FirebaseHelper. An expiry
                            // alarm is scheduled only when the link carried an expiry time.
                            HotSpot hotSpot = new HotSpot();
                            hotSpot.setSsid(ssid);
                            hotSpot.setPassword(password);
                            WiFiManager.addSharedNetwork(hotSpot);
                            MyNetworksDB myNetworksDB = new MyNetworksDB(mContext);
                            myNetworksDB.addFavouriteNetwork(ssid, password, dbKey, sharedBy, "sharedWithMe", expiresOn);
                            myNetworksDB.closeDB();
                            FirebaseHelper.getMyNetworks();
                            if (dbKey != null) {
                                FirebaseHelper.addSharedNetworkForUser(dbKey, expiresOn);
                            }
                            if (expiresOn != null) {
                                BootReceiver.setSharedNetworkExpiryAlarm(App.mContext, expiresOn, dbKey, ssid);
                            }

                            //Prompt to connect
                            newSharedNetworkAdded(dbKey, ssid, password, sharedBy, false);
                        }

                    }
                }
            }
        }, intent.getData(), this);


    }

    /**
     * Dispatches on request code. It covers login (901), the place picker (905), the location
     * settings prompt (112), settings (910), feedback (912), captive login (29 and
     * WiFire.CAPTIVE_LOGIN_REQUEST) and number verification (913).
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {

        super.onActivityResult(requestCode, responseCode, data);

        // Result of the login flow. 900 finishes the activity, 902 runs the full post-login setup,
        // and 906 runs a lighter refresh that also resets the home page rating bar.
        if (requestCode == 901) {

            if (responseCode == 900)
                finish();

            else if (responseCode == 902) {

                // Needs a non-null result intent; "newUser" defaults to false when it is missing.
                boolean isNewUser = data.getBooleanExtra("newUser", false);
                if (isNewUser) { // Post sign-up
                    AnalyticsHelper.trackBranchEvent("logged_in");
                }

                // Prime sync and the Branch identity need the user id, so they wait until login
                // has completed.
                FirebaseHelper.setUpPrimeSync();
                String id = Util.getUserId();
                if (id != null) {
                    Branch.getInstance(getApplicationContext()).setIdentity(id);
                }

                // Each background service is started only if it is not already running, then asked
                // to fetch or scan at once so the screen fills without waiting.
                if (!HotSpotService.isServiceRunning())
                    startService(new Intent(MainActivity.this, HotSpotService.class));
                HotSpotService.fetchData(mContext);
                if (!WiFiScanService.isScannerRunning())
                    startService(new Intent(MainActivity.this, WiFiScanService.class));
                WiFiScanService.performScan();
                setUserData();
                updateFirstHotspotCount();
                loginInitiated = false;

                FirebaseHelper.getMyNetworks();
                FirebaseHelper.getUserAddedBadges();
                Util.setSdkUser(mContext);

                // A user who has not yet granted every permission gets the permission screen
                // layered over the main holder after login.
                if (!PermissionsManager.checkPermissionAccess(PermissionsManager.ALL)) {
                    getSupportFragmentManager().beginTransaction().add(R.id.main_holder, PermissionFragment.newInstance(), "PermissionFragment").commit();
                }

            } else if (responseCode == 906) {
                if (!HotSpotService.isServiceRunning())
                    startService(new Intent(MainActivity.this, HotSpotService.class));
                HotSpotService.fetchData(mContext);
                if (!WiFiScanService.isScannerRunning())
                    startService(new Intent(MainActivity.this, WiFiScanService.class));
                setUserData();
                // The rating bar is touched only when the home fragment is attached, because only
                // then do its views exist.
                if (getHomeFragment().isAdded()) {
                    RatingBar rb = (RatingBar) findViewById(R.id.rating_container);
                    if (rb != null) {
                        rb.setRating(0);
                        getHomeFragment().wiFireView.resetSpeedTestUI();

                    }
                }
                WiFiScanService.performScan();
                loginInitiated = false;
            }

        } else if (requestCode == 905) {

            // Result of the place picker. A cancel or missing data shows a generic error snackbar.
            if (responseCode == RESULT_OK && data != null) {
                Place place = PlacePicker.getPlace(mContext, data);

                //Empty object
                currentPlace = new HSPlace();

                // currentPlace is reset before validation, so a rejected place still leaves it
                // empty rather than holding the previous choice.
                if (place != null) {
                    if (place.getId() != null) {

                        LatLng l = place.getLatLng();
                        String placeName = (String) place.getName();

                        // Only accept a nearby place with a usable address
                        if (Util.distance(l.latitude, l.longitude) < 1000 && place.getAddress() != null && place.getAddress().toString().trim().length() > 2) {
                            if (placeAddedBySaviour) {
                                placeAddedBySaviour = false;
                                FirebaseHelper.addBadgeForUser("saviour");
                            }

                            // The accepted place fills currentPlace. Its id, name and coordinates
                            // are also copied onto currentHotSpot when one is set.
                            currentPlace.setId(place.getId());
                            currentPlace.setLatLng(place.getLatLng());
                            currentPlace.setName(place.getName());
                            currentPlace.setAddress(place.getAddress());
                            currentPlace.setPhone(place.getPhoneNumber());
                            currentPlace.setWebsite(place.getWebsiteUri());

                            String id = place.getId();

                            if (currentHotSpot != null) {
                                currentHotSpot.setPlaceID(id);
                            }
                            if (currentHotSpot != null) {
                                currentHotSpot.setPlaceName(placeName);
                            }

                            if (l != null) {
                                if (currentHotSpot != null) {
                                    // Coordinates are stored in the list form built by
                                    // Util.getFirebaseList, latitude first and longitude second.
                                    currentHotSpot.setL(Util.getFirebaseList(new Double[]{l.latitude, l.longitude}));
                                }
                            }

                            if (!HotSpotService.isServiceRunning())
                                startService(new Intent(MainActivity.this, HotSpotService.class));
                            if (currentHotSpot != null) {
                                String ssid = currentHotSpot.getSsid();
                                // The hotspot is updated only when its SSID already has a database
                                // key in App.hotSpotKeyMap; otherwise the change is logged and
                                // dropped.
                                if (App.hotSpotKeyMap.containsKey(ssid)) {
                                    HotSpotService.updateHotSpot(App.hotSpotKeyMap.get(ssid), currentHotSpot);
                                } else {
                                    Log.e("Place picker", "hotSpotKeyMap doesn't contain " + ssid);

                                }
                            }
                        } else {

                            // A rejected place shows a snackbar naming it. A place is rejected
                            // when Util.distance gives 1000 or more, when it has no address, or
                            // when its address is two characters or fewer after trimming, for
                            // example " A ".
                            String text = String.format(getString(R.string.wrong_place_added), placeName);
                            Util.snackBar(text, this, null);

                        }

                    }
                }
            } else {
                Util.snackBar(mContext.getString(R.string.something_went_wrong), this, null);
            }
        } else if (requestCode == 112) {

            // Result of the location-settings system prompt that triggerEnableLocationSystemPrompt
            // starts with code 112. The dialog tagged "Location Permission Fragment" carries the
            // flags that decide what happens next.
            Fragment f = getSupportFragmentManager().findFragmentByTag("Location Permission Fragment");
            DialogFragment locationDialog = null;
            if (f != null) {
                locationDialog = (DialogFragment) f;
            }

            if (responseCode == RESULT_OK) {

                // Nothing happens if the user already closed the dialog.
                if (Util.dialogFragmentVisible(getSupportFragmentManager(), "Location Permission Fragment")) { // Only proceed if the fragment not dismissed manually

                    boolean addNetworkFromFab = false;
                    boolean onlyEnableLocation = true;
                    if (locationDialog != null) {
                        // If the dialog cannot be found, the defaults only refresh the state.
                        addNetworkFromFab = locationDialog.getArguments().getBoolean("addNetworkFromFab");
                        onlyEnableLocation = locationDialog.getArguments().getBoolean("onlyEnableLocation");
                        locationDialog.dismiss();
                    }

                    // onlyEnableLocation wins over addNetworkFromFab. When neither is set, the
                    // network currently connected on the home page is offered for adding, provided
                    // a scan result exists for its SSID.
                    if (onlyEnableLocation) {
                        changeState(getState());
                    } else if (addNetworkFromFab) {
                        Util.startAddNetworkFlow(true, mContext, null);
                    } else {
                        ScanResult scanResult = App.accessPointMap.get(getHomeFragment().connectedSsid);
                        if (scanResult != null) {
                            getHomeFragment().addNetworkDialog(scanResult, true);
                        }
                    }

                }
            } else {
                // Declining the prompt closes the dialog and does nothing else.
                if (locationDialog != null) {
                    locationDialog.dismiss();
                }
            }
        } else if (requestCode == 910 && responseCode == SettingsActivity.RESULT_LOGGED_OUT) { // Logged out
            Util.logout(this, "Logged out");
        } else if (requestCode == 912) { // Feedback added

            if (responseCode == RESULT_OK)
                Util.snackBar("Thank you for your feedback", this, null);

        } else if (requestCode == 29) { // Captive login result
            // Only response 39 continues captive login, after the SDK user has been set.
            if (responseCode == 39) {
                Util.setSdkUser(mContext);
                Util.startCaptiveLogin(this); // Continue with captive login
            }
        } else if (requestCode == WiFire.CAPTIVE_LOGIN_REQUEST) {
            // After a successful captive login the network state is refreshed, and the login
            // counts toward the periodic rate-us prompt.
            if (responseCode == WiFire.CAPTIVE_LOGIN_SUCCESS) {
                Util.snackBar("Login successful", this, null);
                App.checkNetworkState();
                askForRatingIfNeeded();
            }
        } else if (requestCode == 913) { // Number verification
            // On success the menu is rebuilt through invalidateOptionsMenu.
            if (responseCode == 914) {
                Util.snackBar("Number verified successfully", this, null);
                invalidateOptionsMenu();
            } else
                Util.snackBar("Number verification failed", this, null);
        }
    }

    /**
     * Builds the view tree and wires the listeners. Every view field used elsewhere is assigned
     * here, so it must run before onNewIntent, the setUserData callback or any broadcast handler.
     */
    private void initUI() {
        setContentView(R.layout.activity_main);

        // Initializing views

        mViewPager = (CustomViewPager) findViewById(R.id.home_pager);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll_scroll);

        rippleView = findViewById(R.id.ripple_view);
        mapOverlay = findViewById(R.id.map_overlay);

        // Tapping the dimmed overlay closes the add menu, the same as tapping the main FAB again.
        overlay = findViewById(R.id.backround_color_on_fab_enabled);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateFAB();
            }
        });

        fabMain = (FloatingActionButton) findViewById(R.id.fab_main);
        fabAddToMyNetworks = (FloatingActionButton) findViewById(R.id.add_private);
        fabAddToPublic = (FloatingActionButton) findViewById(R.id.add_public);

        fabAddToMyNetworksContainer = (LinearLayout) findViewById(R.id.fab_private_container);
        fabAddToPublicContainer = (LinearLayout) findViewById(R.id.fab_public_container);

        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFAB();
            }
        });

        // Adding a private network closes the menu and starts the add flow with false; no location
        // check applies.
        fabAddToMyNetworksContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFAB();
                Util.startAddNetworkFlow(false, mContext, null);
            }
        });

        // Adding a public network needs location. Without permission only a snackbar appears and
        // the menu stays open. With location off, the enable-location dialog opens with
        // addNetworkFromFab set, so its result resumes the flow. Otherwise the flow starts with
        // true.
        fabAddToPublicContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                    Util.snackBar(getString(R.string.public_add_without_location_permission), MainActivity.this, null);
                } else if (!Util.isLocationEnabled()) {
                    enableLocationDialog(true, false);
                    animateFAB();
                } else {
                    animateFAB();
                    Util.startAddNetworkFlow(true, mContext, null);
                }

            }
        });

        // Ripple animation on switching tabs
        rippleAnim = AnimationFactory.getRippleAnimation();
        headerProfile = findViewById(R.id.profile_header);
        // The listener swaps the header contents partway through the animation; see
        // rippleAnimationListener.
        rippleAnim.setAnimationListener(rippleAnimationListener);

        // Custom profile header
        userHeaderName = (TextView) headerProfile.findViewById(R.id.user_name);
        userHeaderPoints = (TextView) headerProfile.findViewById(R.id.points);
        userHeaderPhone = (TextView) headerProfile.findViewById(R.id.phone);
        userHeaderEmail = (TextView) headerProfile.findViewById(R.id.user_email);
        userHeaderPic = (ImageView) headerProfile.findViewById(R.id.user_pic);
        userHeaderBadge = (ImageView) headerProfile.findViewById(R.id.prime_badge);

        setUserData();

        tabBarView = (TabBarView) findViewById(R.id.main_tab_bar);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // Pager resizing is switched on before the adapter is set; onPageSelected requests a new
        // layout after every tab change.
        mViewPager.setResizeEnabled(true);
        mViewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count keeps both pages alive, so the home and
        // profile fragments survive tab switches.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT);
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        tabBarView.setViewPager(mViewPager);

        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setBackground(new ColorDrawable(Color.parseColor("#424242")));


        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // Initializing parallax view for mapFragment
        mMapView = (FrameLayout) findViewById(R.id.main_map);
        mScrollView.setScrollViewCallbacks(this);
        backgroundBottom = findViewById(R.id.background_bottom);

        mapOverLap = findViewById(R.id.anchor);
        hotspotCountNumber = (TextView) findViewById(R.id.hotspot_count_number);
        hotspotCountText = (TextView) findViewById(R.id.hotspot_count_text);
        hotspotCountEnableLocationText = (TextView) findViewById(R.id.hotspot_count_enable_location_text);
        hotspotCountParent = (RelativeLayout) findViewById(R.id.hotspot_count_parent_layout);

        // Tapping the header area opens the full map, except on the profile page, where the header
        // shows user data instead.
        mapOverLap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager == null || mViewPager.getCurrentItem() != PAGE_PROFILE) {
                    startActivity(new Intent(mContext, HotSpotMapActivity.class));
                }
            }
        });


        actionBar.setTitle("");
    }

    /**
     * Fills the profile header from stored login data and loads points from Branch. It runs from
     * initUI and after login results.
     */
    public void setUserData() {
        // Posted to the scroll view, so the work runs on the main thread after the pending layout
        // pass, whatever thread the call came from.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {

                // Missing names become empty strings, so the header may show a single space.
                SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);

                String name = sp.getString("first_name", "") + " " + sp.getString("last_name", "");
                String picUrl = sp.getString("pic_url", null);

                // The login warning is hidden and the user data shown unconditionally each time
                // this runs.
                View container = headerProfile.findViewById(R.id.user_data_container);
                TextView loginMessage = (TextView) headerProfile.findViewById(R.id.anon_warning);

                container.setVisibility(View.VISIBLE);
                loginMessage.setVisibility(View.GONE);

                userHeaderName.setText(name);
                if (picUrl != null)
                    Picasso.with(mContext).load(picUrl).transform(new CircleTransform()).centerCrop().fit().into(userHeaderPic);

                updateUserPrimeBadge();


                //Pull user points
                final Branch mBranch = Branch.getInstance(getApplicationContext());
                // Points load asynchronously. On success the credit total is shown as "N
                // Wi-Points" and sent with the heartbeat; on error the previous text stays.
                mBranch.loadRewards(new Branch.BranchReferralStateChangedListener() {
                    @Override
                    public void onStateChanged(boolean changed, io.branch.referral.BranchError error) {
                        if (error == null) {

                            userPoints = mBranch.getCredits();
                            String s = String.valueOf(userPoints);
                            FirebaseHelper.updateHeartBeat(userPoints);
                            userHeaderPoints.setText(s + " Wi-Points");
                        } else {
                            Log.d("Branch", "Error loading points");
                        }

                    }
                });

                String numberText = sp.getString("phone_number", null);
                String countryCodeText = sp.getString("country_code", null);

                // The confirmed phone number and country code are preferred, and the "_temp"
                // values are fallbacks; each value falls back on its own.
                if (numberText == null) {
                    numberText = sp.getString("phone_number_temp", null);
                }

                if (countryCodeText == null)
                    countryCodeText = sp.getString("country_code_temp", null);

                if (numberText != null) {
                    userHeaderPhone.setText(matchCountryCode(countryCodeText) + " " + numberText);
                } else {
                    userHeaderPhone.setText("Add phone number");
                }

                String emailID = sp.getString("email", null);

                // The email row is hidden entirely when no email is stored, rather than left
                // blank.
                if (emailID == null) {
                    userHeaderEmail.setVisibility(View.GONE);
                } else {
                    userHeaderEmail.setVisibility(View.VISIBLE);
                    userHeaderEmail.setText(emailID);
                }

            }
        });
    }

    /**
     * Safe to call before initUI, when the badge view is still null, because it then does nothing.
     */
    public void updateUserPrimeBadge() {
        if (userHeaderBadge != null) {
            // INVISIBLE rather than GONE keeps the badge's space, so the header layout does not
            // shift.
            if (App.isUserPrime) {
                userHeaderBadge.setVisibility(View.VISIBLE);
            } else userHeaderBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the flag for a dialing code, adding a leading "+" when it is missing: "91" and
     * "+91" both query the key "+91". Expects a non-null code.
     */
    public String matchCountryCode(String countryCodeText) {
        return countryCodeText.contains("+") ? Util.countryFlags.get(countryCodeText) : Util.countryFlags.get("+" + countryCodeText);
    }

    /**
     * Adds one flag to the dialog's own arguments before showing it. IllegalStateException, which
     * showing after state is saved throws, is caught and logged, so a late call does not crash;
     * the other dialog helpers below follow the same pattern.
     */
    public void addHotspotDialog(ScanResult wifiNetwork, boolean pushToFirebase) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddHotSpotDialog addHotspotDialog = AddHotSpotDialog.newInstance(wifiNetwork);
            Bundle args = addHotspotDialog.getArguments();
            args.putBoolean("pushToFirebase", pushToFirebase);
            addHotspotDialog.setArguments(args);
            addHotspotDialog.setRetainInstance(true);
            addHotspotDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same dialog as addHotspotDialog, but flagged "addToMyNetwork" instead of "pushToFirebase".
     */
    public void addMyNetworkDialog(ScanResult wifiNetwork) {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddHotSpotDialog addHotspotDialog = AddHotSpotDialog.newInstance(wifiNetwork);
            Bundle args = addHotspotDialog.getArguments();
            args.putBoolean("addToMyNetwork", true);
            addHotspotDialog.setArguments(args);
            addHotspotDialog.setRetainInstance(true);
            addHotspotDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload with no custom message.
     */
    public void enableLocationDialog(boolean addNetworkFromFab, boolean onlyEnableLocation) {

        enableLocationDialog(addNetworkFromFab, onlyEnableLocation, null);
    }

    /**
     * The tag "Location Permission Fragment" is how onActivityResult, onConnected and the error
     * helper find this dialog again, so it must not change.
     */
    public void enableLocationDialog(boolean addNetworkFromFab, boolean onlyEnableLocation, String message) {

        try {
            EnableLocationDialog locationDialog = EnableLocationDialog.newInstance(addNetworkFromFab, onlyEnableLocation, message);
            locationDialog.setRetainInstance(true);
            locationDialog.show(getSupportFragmentManager(), "Location Permission Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate, onNewIntent and the badge broadcast, so one badge may be offered more
     * than once while "new_badge" stays set.
     */
    public void badgeUnlocked(String badgeName) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            BadgeUnlockDialog badgeUnlockDialog = BadgeUnlockDialog.newInstance(badgeName);
            badgeUnlockDialog.setRetainInstance(true);
            badgeUnlockDialog.show(fragmentManager, "badgeUnlockDialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void showBadgeDetails(String badgeId) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            BadgeDescriptionDialog badgeDescriptionDialog = BadgeDescriptionDialog.newInstance(badgeId);
            badgeDescriptionDialog.setRetainInstance(true);
            badgeDescriptionDialog.show(fragmentManager, "BadgeDescriptionDialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void showShareDialog() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ShareDialog shareDialog = ShareDialog.newInstance();
            shareDialog.setRetainInstance(true);
            shareDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void addPlaceAsker() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddPlaceRequestDialog addPlaceRequestDialog = AddPlaceRequestDialog.newInstance();
            addPlaceRequestDialog.setRetainInstance(true);
            addPlaceRequestDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showRatingDialog() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            RateUsDialog rateUsDialog = RateUsDialog.newInstance();
            rateUsDialog.setRetainInstance(true);
            rateUsDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * isExpired selects the dialog's expired form; the expiry broadcast passes a null password and
     * sender in that case.
     */
    public void newSharedNetworkAdded(String hotSpotKey, String ssid, String password, String sharedBy, boolean isExpired) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            NetworkSharedDialog networkSharedDialog = NetworkSharedDialog.newInstance(hotSpotKey, ssid, password, sharedBy, isExpired);
            networkSharedDialog.setRetainInstance(true);
            networkSharedDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    /**
     * Created in onCreate over App.hotSpotBase, and the source of the only GeoFire query opened
     * here.
     */
    private GeoFire geoFire;
    private RequestQueue geoipRequestQueue;
    GeoQueryEventListener geoQueryEventListener;
    /**
     * Assigned only in performPostLocationUpdateActions, and only while it is null, so at most one
     * query is created per activity instance.
     */
    private GeoQuery geoQuery;

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setTitle(String title) {

        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /**
     * Classifies the connection for the home page. Example: connected to an SSID found in
     * App.hotSpotMap gives QUADRANT_1 and caches that hotspot; connected anywhere else gives
     * QUADRANT_3; not connected gives QUADRANT_2 when hotspots are known, otherwise QUADRANT_4.
     */
    public QuadrantState getState() {
        QuadrantState state;

        // firstScanComplete ensures accessPointMap (and hotspot cache) aren't empty just because the scan is still in progress
        if (App.hotSpotMap.size() < 1 && WiFiScanService.firstScanComplete && App.accessPointMap.size() < 1 && HotspotCache.getInstance(mContext).size() < 1) {
            state = QuadrantState.QUADRANT_4;
        } else {
            if (Util.isWiFiConnected()) {
                // The raw SSID is normalized with Util.formatSsidText before it is matched against
                // the keys of App.hotSpotMap.
                String currentSSID = Util.formatSsidText(wifiManager.getConnectionInfo().getSSID());
                if (App.hotSpotMap.containsKey(currentSSID)) {
                    currentHotSpot = App.hotSpotMap.get(currentSSID);
                    state = QuadrantState.QUADRANT_1;
                } else {
                    // The cached hotspot is kept only while its SSID matches the connected one.
                    if (currentHotSpot != null && !currentSSID.equals(currentHotSpot.getSsid())) currentHotSpot = null;
                    state = QuadrantState.QUADRANT_3;
                }
            } else {
                // Without a Wi-Fi connection there is no place context, so any picked place is
                // dropped.
                currentPlace = null;
                if (App.hotSpotMap.size() > 0) {
                    state = QuadrantState.QUADRANT_2;
                } else {
                    state = QuadrantState.QUADRANT_4;
                }
            }
        }
        return state;
    }

    /**
     * Every QuadrantState is forwarded as a "home_state_update" local broadcast with a "state"
     * extra; whatever receives that broadcast does the UI work.
     */
    public void changeState(final QuadrantState quadrantState) {

        if (connectedToCaptive) {
            connectedToCaptive = false;
            App.checkNetworkState(); // Ensure currentNetwork is updated before we call receivers
        }
        try {
            switch (quadrantState) {
                case QUADRANT_1:
                case QUADRANT_2:
                case QUADRANT_3:
                case QUADRANT_4:
                    // The switch covers all four states, so every non-null state reaches this
                    // broadcast.
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                    manager.sendBroadcast(new Intent("home_state_update").putExtra("state", quadrantState));
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * With notifications off, background geo queries stop and
     * LocationProvider.changeLocationUpdates gets true; onResume passes false when the screen
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
        if (!Util.isNotificationEnabled()) {
            HotSpotService.disableGeoQuery();
            LocationProvider.changeLocationUpdates(true, this);
        }
    }

    /**
     * Refreshes location, restarts any stopped service, refreshes data and network state, then the
     * quadrant and a Wi-Fi scan. Finally it sets FAB visibility for the current page and rebuilds
     * the options menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;

        // Called before the services are checked, so a GeoIP lookup or single fix is already
        // pending when they start.
        forceLocationUpdate();
        if (!LocationProvider.isServiceRunning(this))
            startService(new Intent(this, LocationProvider.class));
        if (!WiFiScanService.isScannerRunning())
            startService(new Intent(this, WiFiScanService.class));
        if (!HotSpotService.isServiceRunning())
            startService(new Intent(this, HotSpotService.class));
        // Passing false here reverses the true that onPause may have passed.
        LocationProvider.changeLocationUpdates(false, this);
        HotSpotService.fetchData(mContext);
        App.checkNetworkState();
        if (shouldUpdate()) {
            changeState(getState());
        }
        if (wifiManager != null)
            wifiManager.startScan();

        if (mViewPager.getCurrentItem() == PAGE_WIFIRE) {

            // The FAB stays hidden under the permission screen or the data-wall popup.
            if (getSupportFragmentManager().findFragmentByTag("PermissionFragment") != null || (dataWallPopupFragment != null && dataWallPopupFragment.isAdded()))
                fabMain.hide();
            else
                fabMain.show();

        } else {
            fabMain.hide();
            hotspotCountEnableLocationText.setVisibility(View.GONE);
        }

        // While login is pending, every resume reopens LoginActivity; the 901 result ends the
        // loop.
        if (loginInitiated) {
            loginInitiated = true;
            Intent intent = new Intent(mContext, LoginActivity.class);
            startActivityForResult(intent, 901);
        }

        invalidateOptionsMenu();
    }

    private boolean shouldUpdate() {
        return updateable;
    }

    /**
     * Registers each local receiver. They only hear broadcasts between onStart and onStop. Each
     * registration is wrapped on its own, so one failure does not skip the rest.
     */
    @Override
    public void onStart() {

        super.onStart();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        //Register on receive
        IntentFilter intentFilter = new IntentFilter("wifiState");
        try {
            manager.registerReceiver(wifiReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter("stateChanged");
        try {
            manager.registerReceiver(stateChangeReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter captiveFilter = new IntentFilter("captivePortalDetected");
        try {
            manager.registerReceiver(captiveReceiver, captiveFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter locationFilter = new IntentFilter("locationUpdate");
        try {
            manager.registerReceiver(locationUpdateReceiver, locationFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter locationStateFilter = new IntentFilter("locationStateChange");
        try {
            manager.registerReceiver(locationStateReceiver, locationStateFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter primeStatusIntentFilter = new IntentFilter("updatedPrimeStatus");
        try {
            manager.registerReceiver(primeStatusChangeReceiver, primeStatusIntentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter badgeUnlockIntentFilter = new IntentFilter("badge_unlocked");
        try {
            manager.registerReceiver(badgeUnlockReceiver, badgeUnlockIntentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter sharedNetworkExpiredFilter = new IntentFilter("sharedNetworkExpired");
        try {
            manager.registerReceiver(sharedNetworkExpiredReceiver, sharedNetworkExpiredFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // onStop disconnects the client, so it connects again here.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        // App indexing needs the client; this start is paired with the end call in onStop.
        AppIndex.AppIndexApi.start(mGoogleApiClient, getAction());
        AppEventsLogger.activateApp(getApplication());
    }

    /**
     * Map calls can fail, for example before the map is ready; any exception is logged and the
     * move is dropped.
     */
    private void moveMap(LatLng loc) {
        try {
            map.moveCamera(loc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName("WiFire")
                .setDescription("Connect to free WiFi automatically")
                .setUrl(Uri.parse("http://www.app.example/"))
                .build();

        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Mirrors onStart: ends app indexing, detaches the GeoFire listeners, unregisters each
     * receiver and disconnects the client. The geoQuery field stays set, so
     * performPostLocationUpdateActions does not create a new query after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        //Unregister receiver
        AppIndex.AppIndexApi.end(mGoogleApiClient, getAction());
        // Detaching here keeps query callbacks from touching views while the activity is stopped.
        if (geoQuery != null)
            geoQuery.removeAllListeners();
        try {
            manager.unregisterReceiver(stateChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(captiveReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(locationUpdateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(locationStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(primeStatusChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(badgeUnlockReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            manager.unregisterReceiver(sharedNetworkExpiredReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Disconnects only a connected client; onStart reconnects it.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Holds one instance of each page fragment for the adapter's life. getItem returns those same
     * instances, which getHomeFragment and getProfileFragment rely on.
     */
    public class PagerAdapter extends FragmentPagerAdapter implements TabBarView.IconTabProvider {

        HomeFragment homeFragment;
        ProfileFragment profileFragment;


        public PagerAdapter(FragmentManager fm) {

            super(fm);
            // Both fragments are built eagerly in the constructor, so the getters return them even
            // before the pager has displayed them.
            homeFragment = HomeFragment.newInstance();
            profileFragment = ProfileFragment.newInstance();
        }

        @Override
        public int getCount() {

            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;
            switch (position) {
                case 0:
                    f = homeFragment;
                    break;
                case 1:
                    f = profileFragment;
                    break;
            }
            return f;
        }

        /**
         * Position 1 gets the person icon; any other position gets the flame icon.
         */
        @Override
        public int getPageIconResId(int position) {

            int res = R.drawable.ic_wifire_flame_icon_small;
            switch (position) {
                case 1:
                    res = R.drawable.ic_person_white_24dp;
                    break;
            }
            return res;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // A position outside 0 and 1 gives a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = "WiFire";
                    break;
                case 1:
                    title = "Profile";
                    break;
            }
            return title;
        }
    }

    /**
     * Granting location restarts the services and scan, hides the GeoIP hint, recomputes the state
     * and requests a fresh fix. For the combined request, both location and SMS must be granted
     * before the permission screen is removed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionsManager.PERMISSION_LOCATION:

                // An empty result array, which comes from a cancelled request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!HotSpotService.isServiceRunning())
                        startService(new Intent(this, HotSpotService.class));
                    if (!WiFiScanService.isScannerRunning())
                        startService(new Intent(this, WiFiScanService.class));
                    WiFiScanService.performScan();
                    hotspotCountEnableLocationText.setVisibility(View.GONE);
                    changeState(getState());
                    updateLocation.run();

                } else {
                    Util.snackBar(getString(R.string.location_permission_rationale), this, null);
                }
                break;
            case PermissionsManager.ALL:

                // The actual permission state is rechecked rather than trusting grantResults, so
                // the screen is removed only when both permissions are really held.
                if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION) && PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_SMS)) {

                    PermissionFragment fragment = (PermissionFragment) getSupportFragmentManager().findFragmentByTag("PermissionFragment");
                    if (fragment != null) {
                        try {
                            // commitAllowingStateLoss lets the removal proceed even if this
                            // callback arrives after state was saved; a pending captive login is
                            // then retried.
                            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            if (!captiveStartSucceeded)
                                Util.startCaptiveLogin(this);
                        } catch (IllegalStateException e) {
                            Log.d("IllegalStateException", "Committing failed");
                        }
                    }
                } else {
                    Util.snackBar("These permissions are necessary for WiFire to deliver the best possible experience", MainActivity.this, null);
                }
                break;
        }
    }

    /**
     * Chooses between two sources. With location off or not permitted but a data connection up, a
     * GeoIP lookup is queued. Otherwise, if permission is held, one fine, low-power fix is
     * requested from LocationManager. With location off and no connection, nothing is requested.
     */
    public void forceLocationUpdate() {

        if ((!Util.isLocationEnabled() || !PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) && (Util.is3GConnected() || Util.isWiFiConnected())) {

            geoipRequestQueue.add(geoipRequest());

            // The "fetching" hint appears only before any result exists: no hotspot counted and no
            // stored location.
            if (nearbyHotspotCount == 0 && LocationProvider.mCurrentLocation == null) {
                hotspotCountEnableLocationText.setText(getString(R.string.geoip_fetching_results));
                if (mViewPager.getCurrentItem() == PAGE_WIFIRE)
                    hotspotCountEnableLocationText.setVisibility(View.VISIBLE);
            }
        } else {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            if (mContext == null) mContext = this;
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                // A null looper makes requestSingleUpdate call back on the calling thread's
                // looper, here the main thread. The fix is copied into LocationProvider and marked
                // as not from GeoIP before the shared post-update steps run.
                locationManager.requestSingleUpdate(criteria, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            // Copied, so later changes to the delivered object do not affect the
                            // stored location.
                            LocationProvider.mCurrentLocation = new Location(location);
                            LocationProvider.isLocationFromGeoIP = false;
                            performPostLocationUpdateActions();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Log.d("forceLocationUpdate", "Provider changed " + String.valueOf(status));
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Log.d("forceLocationUpdate", "Provider enabled " + provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Log.d("forceLocationUpdate", "Provider disabled " + provider);
                    }
                }, null);
            }
        }
    }

    // Built for each lookup: Volley drops a request's listener once it has finished.
    JsonObjectRequest geoipRequest() {
        // The base address can be overridden with the "wildfire.geoip.url" system property. The
        // response must contain geolocation_data with latitude and longitude; if either is missing
        // the handler returns without updating anything, and network errors are only logged.
        return new JsonObjectRequest(Request.Method.GET, System.getProperty("wildfire.geoip.url", "http://api.apigurus.com") + "/iplocation/v1.8/locateip?key=YOUR_API_KEY&ip=local-ip&format=JSON&compact=Y",
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("GEOIP", response.toString());
                    // Defaults of 0 are never used, because a parse failure returns before the
                    // location is built.
                    double latitude = 0;
                    double longitude = 0;
                    try {
                        JSONObject locationData = response.getJSONObject("geolocation_data");
                        latitude = locationData.getDouble("latitude");
                        longitude = locationData.getDouble("longitude");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // The location is tagged with the provider name "GeoIP" and stored through
                    // LocationProvider.setLocationFromGeoIP, which the post-update step then reads
                    // back.
                    Location location = new Location("GeoIP");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);

                    // Update location
                    LocationProvider.setLocationFromGeoIP(location);

                    performPostLocationUpdateActions();
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    });
    }

    /**
     * Shared tail of both location paths, and it needs LocationProvider.mCurrentLocation to be
     * set. It moves the map, restarts services and scans, and opens the GeoFire query only once;
     * later calls leave it alone, and no query opens while the user is logged out.
     */
    private void performPostLocationUpdateActions() {
        Location location = LocationProvider.mCurrentLocation;
        moveMap(new LatLng(location.getLatitude(), location.getLongitude()));
        //Pull relevant hotspots
        if (!WiFiScanService.isScannerRunning())
            startService(new Intent(mContext, WiFiScanService.class));
        if (!HotSpotService.isServiceRunning())
            startService(new Intent(mContext, HotSpotService.class));
        HotSpotService.fetchData(mContext);
        WiFiScanService.performScan();
        GeoLocation initialCenter = new GeoLocation(location.getLatitude(), location.getLongitude());
        if (geoQuery == null) {
            if (Util.isUserLoggedIn()) {
                // GeoFire radii are in kilometres, so the query covers 25 km around the fix;
                // onKeyEntered then narrows markers further.
                geoQuery = geoFire.queryAtLocation(initialCenter, 25d);
                geoQuery.addGeoQueryEventListener(geoQueryEventListener);
                Log.d("MainGeoQuery", "fired");
            }
        } else {
            Log.d("MainGeoQuery", "skipped");
        }

    }

    /**
     * Asks Play services whether high-accuracy location can be satisfied. SUCCESS does nothing
     * here. RESOLUTION_REQUIRED opens the system dialog with code 112, handled in
     * onActivityResult. If settings cannot change, or the dialog fails to open, an error shows and
     * the enable-location dialog closes.
     */
    public void triggerEnableLocationSystemPrompt() {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // mContext is this activity, so the resolution result returns to this
                            // activity's onActivityResult.
                            status.startResolutionForResult((Activity) mContext, 112);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            showErrorMessageAndDismissEnableLocationDialog();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        showErrorMessageAndDismissEnableLocationDialog();
                        break;
                }
            }
        });
    }

    /**
     * Shows a snackbar and dismisses the dialog found under the "Location Permission Fragment"
     * tag.
     */
    protected void showErrorMessageAndDismissEnableLocationDialog() {
        Util.snackBar("Something went wrong please try again", this, null);
        ((DialogFragment) getSupportFragmentManager().findFragmentByTag("Location Permission Fragment")).dismiss();
    }

    /**
     * On connect, the settings prompt fires only if the enable-location dialog is visible with its
     * enable_loading bar showing.
     */
    public void onConnected(Bundle arg0) {
        if (Util.dialogFragmentVisible(getSupportFragmentManager(), "Location Permission Fragment")) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("Location Permission Fragment");
            DialogFragment locationDialog = (DialogFragment) f;
            ProgressBar pb = (ProgressBar) locationDialog.getDialog().findViewById(R.id.enable_loading);
            if (pb.getVisibility() == View.VISIBLE)
                triggerEnableLocationSystemPrompt();
        }
        Log.d("GoogleApiClient", "Connected");

    }

    /**
     * A suspension while the enable-location dialog is open closes it with an error message.
     */
    @Override
    public void onConnectionSuspended(int i) {

        if (Util.dialogFragmentVisible(getSupportFragmentManager(), "Location Permission Fragment")) {
            showErrorMessageAndDismissEnableLocationDialog();
        }

        Log.d("GoogleApiClient", "Suspended " + String.valueOf(i));

    }

    /**
     * A failed connection closes the open enable-location dialog the same way a suspension does.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (Util.dialogFragmentVisible(getSupportFragmentManager(), "Location Permission Fragment")) {
            showErrorMessageAndDismissEnableLocationDialog();

        }

        Log.d("GoogleApiClient", "Failed " + connectionResult);


    }


    /**
     * 350 ms after the ripple starts, the header is rebuilt for the page stored in the ripple
     * view's tag. The profile page shows the user header and hides the map and counts. Any other
     * value shows the map and counts, plus the hint for GeoIP fixes with hotspots found. The
     * ripple view is then hidden.
     */
    Animation.AnimationListener rippleAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            rippleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The tag is an Integer set by onPageSelected; it is parsed through its string
                    // form.
                    int pos = Integer.parseInt(rippleView.getTag().toString());
                    switch (pos) {
                        case PAGE_PROFILE:
                            mMapView.setVisibility(View.GONE);
                            headerProfile.setVisibility(View.VISIBLE);
                            hotspotCountNumber.setVisibility(View.GONE);
                            hotspotCountText.setVisibility(View.GONE);
                            hotspotCountEnableLocationText.setVisibility(View.GONE);
                            mapOverlay.setVisibility(View.GONE);
                            mapOverLap.setVisibility(View.VISIBLE);
                            break;
                        case PAGE_WIFIRE:
                        default:
                            headerProfile.setVisibility(View.GONE);
                            mMapView.setVisibility(View.VISIBLE);
                            hotspotCountNumber.setVisibility(View.VISIBLE);
                            hotspotCountText.setVisibility(View.VISIBLE);

                            // Same hint rule as the location receiver: only GeoIP fixes with at
                            // least one nearby hotspot show it.
                            if (LocationProvider.isLocationFromGeoIP) {
                                if (nearbyHotspotCount > 0) {
                                    if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                                        hotspotCountEnableLocationText.setText(R.string.geoip_allow_location);
                                    } else {
                                        hotspotCountEnableLocationText.setText(R.string.geoip_enable_location);
                                    }
                                    hotspotCountEnableLocationText.setVisibility(View.VISIBLE);
                                }
                            }
                            mapOverlay.setVisibility(View.VISIBLE);
                            mapOverLap.setVisibility(View.VISIBLE);

                            break;
                    }
                    rippleView.setVisibility(View.GONE);
                }
            }, 350);

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Leaving for the profile turns off forced scans, fills the profile once, and hides and
        // disables the FAB; returning to WiFire restores both. The ripple then starts with the new
        // position in its tag.
        @Override
        public void onPageSelected(int position) {

            switch (position) {
                case PAGE_PROFILE:
                    // Forced scans run only while the WiFire page is showing.
                    WiFiScanService.setForceScan(false);
                    if (!getProfileFragment().isInitialised)
                        getProfileFragment().populateUI();
                    if (fabMain != null && fabMain.isShown()) {
                        fabMain.hide();
                        fabMain.setEnabled(false);
                    }
                    break;
                case PAGE_WIFIRE:
                    if (fabMain != null && !fabMain.isShown()) {
                        fabMain.show();
                        fabMain.setEnabled(true);
                    }
                    WiFiScanService.setForceScan(true);
                    break;
            }
            // Asks for a new layout after each switch, since the pager has resizing enabled.
            mViewPager.requestLayout();

            rippleView.setVisibility(View.VISIBLE);
            // The tag must be set before the animation starts, because the ripple listener reads
            // it 350 ms later.
            rippleView.setTag(position);
            rippleView.startAnimation(rippleAnim);
            tabBarView.setSelectedTab(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Reapplies the parallax offsets for the restored scroll position, because the view offsets
     * themselves are not restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onScrollChanged(mScrollView.getCurrentScrollY(), false, false);
    }

    /**
     * Only on the WiFire page: scrolling up hides the FAB and scrolling down shows it.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (fabMain != null && mViewPager != null && mViewPager.getCurrentItem() == PAGE_WIFIRE) {
            if (scrollState == ScrollState.UP) {
                if (fabMain.isShown()) {
                    fabMain.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!fabMain.isShown()) {
                    fabMain.show();
                }
            }
        }
    }

    /**
     * Half-speed parallax. scrollY = 100 moves the map, profile header and bottom background up by
     * 50 and the count block down by 50. Integer division truncates, so scrollY = 101 also gives
     * 50.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        ViewHelper.setTranslationY(mMapView, -scrollY / 2);
        ViewHelper.setTranslationY(headerProfile, -scrollY / 2);
        ViewHelper.setTranslationY(backgroundBottom, -scrollY / 2);
        ViewHelper.setTranslationY(hotspotCountParent, scrollY / 2);
    }

    @Override
    public void onDownMotionEvent() {

    }


    /**
     * Every key entering the query is counted, but a marker is drawn only when Util.distance gives
     * less than 750.
     */
    @Override
    public void onKeyEntered(String key, GeoLocation location) {
        double distanceFromLocation = Util.distance(location.latitude, location.longitude);
        if (distanceFromLocation < 750)
            map.addMarker(new LatLng(location.latitude, location.longitude));
        nearbyHotspotCount++;
    }

    @Override
    public void onKeyExited(String key) {

    }

    @Override
    public void onKeyMoved(String key, GeoLocation location) {

    }

    /**
     * Sends the nearby count once, while the "first_hotspot_count_added" flag in the "login" file
     * is unset, and only with location permitted and enabled. The flag is written before the
     * user's location is added.
     */
    private void updateFirstHotspotCount() {
        //Push the first nearby hotspot count once, when location is available
        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        boolean firstHotspotCountAdded = sp.getBoolean("first_hotspot_count_added", false);
        if (!firstHotspotCountAdded && PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION) && Util.isLocationEnabled()) {
            FirebaseHelper.updateFirstHotspotCount(nearbyHotspotCount);
            // Saved with apply, so the flag holds in memory at once even before it reaches disk.
            sp.edit().putBoolean("first_hotspot_count_added", true).apply(); // Immediately let it be known that entry is added to avoid multiple updates
            FirebaseHelper.addLocationForUser();
        }
    }

    /**
     * Runs once the initial query data has loaded. Removing the listeners stops later updates, so
     * the count reflects only that load. It then chooses the hint, sends the first count and sets
     * the text.
     */
    @Override
    public void onGeoQueryReady() {
        if (geoQuery != null)
            geoQuery.removeAllListeners();
        if (hotspotCountEnableLocationText != null) {
            if (!Util.isLocationEnabled() || !PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION))
                    hotspotCountEnableLocationText.setText(R.string.geoip_allow_location);
                else hotspotCountEnableLocationText.setText(R.string.geoip_enable_location);
                // A null tag means no tab has been selected yet, so the WiFire page is assumed.
                if (rippleView.getTag() == null || Integer.parseInt(rippleView.getTag().toString()) == PAGE_WIFIRE)
                    hotspotCountEnableLocationText.setVisibility(View.VISIBLE);
            } else
                hotspotCountEnableLocationText.setVisibility(View.GONE);
        }


        updateFirstHotspotCount();
        if (hotspotCountText != null) {
            Resources res = getResources();

            // The plural form follows nearbyHotspotCount, while the number view is written only
            // when the count is above zero.
            String s = res.getQuantityString(R.plurals.hotspot_count, nearbyHotspotCount);
            hotspotCountText.setText(s);
        }
        if (nearbyHotspotCount > 0)
            hotspotCountNumber.setText(String.valueOf(nearbyHotspotCount));
        Log.d("MainGeoQuery", "ready");
    }

    @Override
    public void onGeoQueryError(DatabaseError error) {
        Log.d("MainGeoQuery", error.getMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nav_menu, menu);

        // Hide the option to verify number
        menu.findItem(R.id.nav_verify_number).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        String about = getResources().getString(R.string.about);
        // The About entry's title shows the app version after the string, for example "About v"
        // followed by the value of Util.getAppVersion.
        about += " v" + Util.getAppVersion();
        menu.findItem(R.id.nav_about).setTitle(about);
        // Runs on every invalidateOptionsMenu call, so the credentials entry is shown again even
        // though onCreateOptionsMenu leaves it as inflated.
        menu.findItem(R.id.nav_credentials).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings result (910) may log the user out, and the report result (912) shows a
        // thanks snackbar.
        switch (item.getItemId()) {
            // Pick an item based on an ID
            case R.id.nav_settings:
                startActivityForResult(new Intent(mContext, SettingsActivity.class), 910);
                break;
            case R.id.nav_map:
                startActivity(new Intent(mContext, HotSpotMapActivity.class));
                AnalyticsHelper.trackEvent("Engagement", "Menu: Wi-Fi Map");
                break;
            case R.id.nav_report:
                startActivityForResult(new Intent(this, HostActivity.class)
                        .putExtra("fragment", "feedback_fragment")
                        .putExtra("type", CaptiveFeedBackFragment.FeedBackType.MAIN), 912);
                break;
            case R.id.nav_about:
                startActivity(new Intent(mContext, AboutActivity.class));
                break;
            case R.id.nav_credentials:
                startActivity(new Intent(this, HostActivity.class).putExtra("fragment", "wiFire_credential_fragment"));
                break;
            case R.id.nav_add_network:
                // Reuses the FAB's click, so the menu entry opens and closes the same add menu.
                fabMain.performClick();
                break;
            case R.id.nav_share:
                showShareDialog();
                AnalyticsHelper.trackEvent("Referral", "Menu: Invite friends");
                break;


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null only before initUI has created the adapter.
     */
    public ProfileFragment getProfileFragment() {
        ProfileFragment p = null;
        if (pagerAdapter != null) {
            // Returns the adapter's own instance, not a lookup through the FragmentManager.
            p = (ProfileFragment) pagerAdapter.getItem(1);
        }
        return p;
    }

    public HomeFragment getHomeFragment() {
        HomeFragment h = null;
        if (pagerAdapter != null) {
            h = (HomeFragment) pagerAdapter.getItem(0);
        }
        return h;
    }

    DataWallPopupFragment dataWallPopupFragment;

    /**
     * Back first closes the add menu, then removes the data-wall popup, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            fabMain.performClick();
        } else if (dataWallPopupFragment != null && dataWallPopupFragment.isAdded()) {
            removeDataWallPopUpFragment();
        } else {
            super.onBackPressed();
        }
    }

    public void showMyNetworkAdder(boolean fromPlusIcon) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddMyNetworkListDialog addMyNetworkDialog = AddMyNetworkListDialog.newInstance(fromPlusIcon);
            addMyNetworkDialog.setRetainInstance(true);
            addMyNetworkDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void showNetworkShareDialog(HotSpot hotSpot, String fireBaseRef, boolean shareNow) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ShareDialog shareMyNetworkDialog = ShareDialog.shareNetworkInstance(hotSpot, fireBaseRef, shareNow);
            shareMyNetworkDialog.setRetainInstance(true);
            shareMyNetworkDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showNetworkRatingDialog(HotSpot current, String key, String networkSsid) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            NetworkRatingDialog networkRatingDialog = NetworkRatingDialog.newInstance(current, key, networkSsid);
            networkRatingDialog.setRetainInstance(true);
            networkRatingDialog.show(fragmentManager, "Network Rating Dialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showConnectToNetworkDialog(HotSpot hotSpotToConnect, String networkSsid) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ConnectToNetworkDialog connectToNetworkDialog = ConnectToNetworkDialog.newInstance(hotSpotToConnect, networkSsid);
            connectToNetworkDialog.setRetainInstance(true);
            connectToNetworkDialog.show(fragmentManager, "Connect to Network Dialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts successful captive logins in the default preferences. Every third one (3, 6, 9, ...)
     * shows the rate-us dialog if the user never reacted, or if they answered "later" and are
     * still on Wi-Fi.
     */
    public void askForRatingIfNeeded() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        int successfulConnectionCount = sp.getInt("successful_rating_count", 0);
        successfulConnectionCount++;
        sp.edit().putInt("successful_rating_count", successfulConnectionCount).apply();
        // The count is stored before the check, so a login that shows no dialog still advances the
        // count.
        if (successfulConnectionCount > 0 && successfulConnectionCount % 3 == 0) {
            String lastResponse = sp.getString("user_reaction", null);
            if (lastResponse == null || (lastResponse.equals("later") && Util.isWiFiConnected()))
                showRatingDialog();
        }
    }

    /**
     * Returns -1 before the pager and adapter exist.
     */
    public int getCurrentPage() {
        int page = -1;
        if (mViewPager != null && pagerAdapter != null) {
            page = mViewPager.getCurrentItem();
        }
        return page;
    }

    /**
     * Shows the FAB again after removing the popup; dataWallPopupFragment must already be set.
     */
    public void removeDataWallPopUpFragment() {

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().remove(dataWallPopupFragment).commit();
        fabMain.setVisibility(View.VISIBLE);
    }
}
