/*
 * Runs an on-screen assistant that signs the device into a Wi-Fi captive portal. A WebView loads
 * the portal page, injected scripts fill it in and call back through the "Android" JavaScript
 * interface, and recurring state checks decide when the network has internet. onCreate posts
 * stateCheckRunnable, which launches WiFiStateService every 5 seconds with this activity as
 * listener; onResult maps each WiFiState to a UiState and, for a captive portal, binds to the
 * network and loads the redirect or probe URL. updateState switches the screen and uses the
 * loginInProgress and loggedIn flags to drop late updates. finish() sets the result, reports
 * failures and tears down handlers, receiver and network binding.
 */
package com.zensadex.wifire;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wifire.logininput.LoginInputDialog;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.interfaces.NetworkStateListener;
import com.zensadex.wifire.util.ActivityUtils;
import com.zensadex.wifire.views.WiFireProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginInputDialog.Callback to receive fields the user typed (onSubmitted, onCancelled)
 * and NetworkStateListener to receive WiFiState results from WiFiStateService through onResult.
 */
public class WiFireAutoLogin extends AppCompatActivity implements LoginInputDialog.Callback, NetworkStateListener {
    /**
     * Intent extra key for a parcelable WiFiNetwork; when present, its place name goes into the
     * success subtitle.
     */
    public static final String KEY_HOTSPOT = "hotspot";
    /**
     * 10 000 ms from onPageStarted for a page to pass 10% progress and start injection; otherwise
     * loadTimeoutRunnable reports a load failure.
     */
    private static final long PAGE_LOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Static, so code outside the instance can read it; it starts true, becomes false in onResume
     * and true again in onPause.
     */
    public static boolean isPaused = true;
    Context context;
    WifiManager wifiManager;
    private String ssid;
    /**
     * URL loaded to trigger the portal redirect; onProgressChanged compares the WebView URL with
     * it to tell the probe page from a real portal page. It stays null if the built string is not
     * a valid URL.
     */
    private URL probeUrl;
    /**
     * True from the moment injection starts on a portal page; updateState then refuses most
     * non-terminal states and onResult stops reloading.
     */
    boolean loginInProgress = false;
    /**
     * Set once by onResult on WIFI_INTERNET; after that updateState accepts only NO_WIFI and
     * LOGIN_SUCCESS.
     */
    boolean loggedIn = false;
    /**
     * Makes onResult send the "auto-login attempt" analytics event only once per instance.
     */
    boolean loginStarted;
    boolean manualLogin = false;
    /**
     * Guards reportFailure so at most one failure event and one screenshot are produced per
     * instance.
     */
    private boolean failureReported;
    String failureType;
    String providerError;
    WiFiNetwork hotspot;
    CaptivePortal captivePortal;
    Network network;
    /**
     * Set, so patterns reported again by later script callbacks are counted once in analytics.
     */
    HashSet<String> regexesMatched = new HashSet<>();
    List<String> screenShots = new ArrayList<>();
    private List<String> captivePages;
    /**
     * Starts as cancelled. Network-loss paths overwrite it only while it is still cancelled, so
     * the first recorded cause wins. autoLoginFailure always sets FAILED, and showOptionsDialog
     * resets anything except FAILED back to cancelled.
     */
    int resultCode = WiFire.CAPTIVE_LOGIN_CANCELLED;
    Handler mainHandler;
    Handler stateHandler;
    Handler timeoutHandler;
    /**
     * Message to shown-flag (false means not yet displayed). It is concurrent because userLog()
     * adds entries on the JavaScript bridge thread while userLogRunnable iterates on the main
     * thread.
     */
    Map<String, Boolean> userLogs = new ConcurrentHashMap<>();
    UiState state;
    /**
     * Arguments passed to the page scripts. It is cleared on every page start and recreated
     * lazily, always with the current MANUALLOGIN flag; onSubmitted replaces it with the user's
     * answers.
     */
    JSONObject loginArgs = null;
    AlertDialog cancelDialog, optionsDialog;
    private Snackbar snackbar;
    /**
     * Registered in onResult for the local broadcast "otpReceived". It keeps the "otp" extra and
     * re-injects the argument script, so a page already running can pick up the code.
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            otp = intent.getStringExtra("otp");
            if (loginArgs == null) {
                loginArgs = new JSONObject();
            }
            try {
                // The flag is refreshed on every injection so the script sees whether the user has
                // taken over.
                loginArgs.put("MANUALLOGIN", manualLogin);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String script = AutoLoginManager.buildArgsScript(WiFireAutoLogin.this.context, otp, loginArgs);
            injectScript(script);

            reportEvent("Captive SMS received", null);
            log.append("\nreceived otp");
        }
    };
    String otp = null;
    /**
     * Number of input dialogs shown for the current page; reset in onPageStarted. userInputDialog
     * asks only at 0 unless an error is shown, and errorWithInputReqd asks only at 1.
     */
    int inputRequestCount = 0;
    /**
     * Counts onPageFinished calls over the whole instance; the first page adds nothing to progress
     * and each later one adds 10.
     */
    int pageLoadCount = 0;
    StringBuilder log = new StringBuilder();
    /**
     * Re-posts itself every 5000 ms until onDestroy or finish removes it, so the state service is
     * relaunched every 5 seconds while the screen lives.
     */
    Runnable stateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            startStateService();
            stateHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Shows one unseen script message per run as the subtitle, marks it seen and adds 4 to
     * progress. It reschedules itself 650 ms later only after showing one, so messages A, B, C
     * appear at 0, 650 and 1300 ms, and the run at 1950 ms finds nothing and stops. It also stops
     * once logged in or off Wi-Fi.
     */
    Runnable userLogRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (loggedIn || !WifiConnector.isConnectedToWifi(context)) {
                    return;
                }

                boolean newLog = false;
                for (Map.Entry<String, Boolean> entry : userLogs.entrySet()) {
                    String message = entry.getKey();
                    boolean visited = entry.getValue();

                    if (!visited) {
                        setSubtitle(WifiConnector.stripQuotes(message));
                        userLogs.put(message, true);
                        progressView.setProgress(progressView.getProgress() + 4);
                        newLog = true;
                        break;
                    }
                }
                if (newLog && !loggedIn && WifiConnector.isConnectedToWifi(context))
                    mainHandler.postDelayed(this, 650);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    WiFireLogger.error(e.getMessage());
                }
            }
        }
    };
    Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A null tag means injection has not run for the page started last, because
            // onProgressChanged sets it to "" on injection. Only then does it record a load
            // failure, pause timers without clearing the page, and show LOGIN_ERROR.
            if (webView.getTag() == null) {
                failureType = "Login page failed to load";
                resultCode = WiFire.CAPTIVE_LOGIN_NETWORK_FAILURE;
                pauseWebView(false);
                updateState(UiState.LOGIN_ERROR);
            }
        }
    };
    ContentLoadingProgressBar progressBar;
    private WebView webView;
    private Bundle ctaBundle;
    /**
     * Lazily read from the raw wifire_config resource on the first LOGIN_SUCCESS. It becomes
     * non-null (" " when the file is empty), so the file is read at most once.
     */
    private String ctaConfig = null;
    private String ctaText = null;
    private Class ctaClass = null;
    /**
     * Opened with ACTION_VIEW by the success button when the config names no activity class and
     * does not ask to just finish.
     */
    private String ctaUrl = "http://www.google.com";
    private boolean finishAfterCta = false;
    private TextView subtitleView;
    TextView ctaView;
    FloatingActionButton fab;
    ColorFilter tintFilter;
    TextView titleView;
    View rippleContainer;
    SwipeRefreshLayout swipeRefresh;
    View errorView;
    Button reloadButton;
    TextView waitingText;
    WiFireProgressView progressView;
    View uiOverlay;
    ImageView brandImage;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Tracks registration so onPause unregisters only a callback that onResume registered;
     * unregistering an unknown callback throws IllegalArgumentException.
     */
    private boolean networkCallbackRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setStatusBarColor(this, Color.BLACK);
        setContentView(R.layout.activity_wi_fire_auto_login);

        WiFireStore.initFirebase(getApplicationContext());

        // Must be set before setupViews, which reads strings through context.
        context = this;
        tintFilter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Created before any pageLoadComplete can add saved page names to it.
        captivePages = new ArrayList<>();

        setupViews();
        startBubbleAnimations();

        manualLogin = false;
        loginInProgress = false;
        loginStarted = false;
        failureReported = false;

        log = new StringBuilder();
        // May be null when the caller passes no extra; the success subtitle checks for that.
        hotspot = getIntent().getParcelableExtra(KEY_HOTSPOT);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context
                .WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The system captive-portal and network extras are read only above API 23; otherwise both
        // stay null and onResult finds the network itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            captivePortal = getIntent().getParcelableExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL);
            network = getIntent().getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);

            if (captivePortal != null) {
                log.append("\nStarted from system notification");
            }
        }

        ssid = WifiConnector.getCurrentSsid(context);

        String url = null;
        // A per-SSID probe URL from AutoLoginManager is preferred. Otherwise the base comes from
        // the "wildfire.connectivitycheck.url" system property, or its default, with
        // "/generate_204" appended.
        if (ssid != null) {
            url = AutoLoginManager.getProbeUrl(ssid, null);
        }
        try {
            probeUrl = new URL(url == null ? System.getProperty("wildfire.connectivitycheck.url", "http://probe.example") + "/generate_204" : url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // mainHandler is tied to the main looper explicitly; stateHandler uses the looper of the
        // calling thread, which is also the main thread in onCreate.
        mainHandler = new Handler(Looper.getMainLooper());
        stateHandler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Registered in onResume only when no login is in progress. Both callbacks do nothing
            // once finish has nulled stateHandler or when no user details exist. They hop to the
            // main looper because network callbacks are delivered on a ConnectivityManager thread.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLost(Network lostNetwork) {
                    if (UserSession.hasUserDetails(context) && stateHandler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void run() {
                                // The request built in onResume names no transport, so onLost may
                                // fire for a network other than Wi-Fi; the screen switches to
                                // NO_WIFI only if Wi-Fi is really down.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !WifiConnector.isConnectedToWifi(context)) {
                                    log.append("\nWiFi connection was lost");
                                    if (resultCode == WiFire.CAPTIVE_LOGIN_CANCELLED) {
                                        resultCode = WiFire.CAPTIVE_LOGIN_NETWORK_FAILURE;
                                        failureType = "WiFi Network lost";
                                    }
                                    updateState(UiState.NO_WIFI);
                                    network = null;
                                    loginInProgress = false;
                                    loggedIn = false;
                                }
                                // Runs whether or not Wi-Fi survived, so losing any watched
                                // network pauses timers and blanks the page.
                                pauseWebView(true);
                            }
                        });
                    }
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onAvailable(Network availableNetwork) {
                    if (UserSession.hasUserDetails(context) && stateHandler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(availableNetwork);
                        // Only a returning Wi-Fi network restarts analysis; other transports are
                        // ignored.
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updateState(UiState.ANALYSING);
                                    startStateService();
                                }
                            });
                        }
                    }
                }
            };
        }

        // Without user details the state checks never start, and the screen only offers to open
        // the host app.
        if (UserSession.hasUserDetails(context)) {
            stateHandler.post(stateCheckRunnable);
        } else {
            updateState(UiState.USER_DATA_UNAVAILABLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_captive_login, menu);

        // The skip item is visible only in states where the login can still be redirected.
        // updateState calls invalidateOptionsMenu, so this re-runs on each change; before the
        // first state the XML default applies.
        MenuItem skipLogin = menu.findItem(R.id.skip_auto_login);
        if (state != null && skipLogin != null) {
            switch (state) {
                case OVER_TO_THE_USER:
                case ANALYSING:
                case LOGIN_IN_PROGRESS:
                    skipLogin.setVisible(true);
                    break;
                default:
                    skipLogin.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.skip_auto_login && state != null) {
            switch (state) {
                case OVER_TO_THE_USER:
                case ANALYSING:
                case LOGIN_IN_PROGRESS:
                    showOptionsDialog(context.getString(R.string.captive_options_title_normal));
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // While a login is in progress the callback is not re-registered, so after a pause
        // mid-login onLost and onAvailable no longer affect the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && networkCallback != null && !loginInProgress) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            networkCallbackRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // Paired with onResume through networkCallbackRegistered, so each registration is removed
        // at most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && networkCallback != null && networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallbackRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (stateHandler != null) {
            stateHandler.removeCallbacks(stateCheckRunnable);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
        super.onDestroy();
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.pre_captive_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(context.getString(R.string.login_assistant));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_36dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rippleContainer = findViewById(R.id.ripple_container);
        uiOverlay = findViewById(R.id.ui_overlay);
        // Swallows touches so the web view underneath is not reachable
        uiOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        reloadButton = (Button) findViewById(R.id.webview_reload);
        errorView = findViewById(R.id.webview_error);
        waitingText = (TextView) findViewById(R.id.waiting_for_network);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.webview_progress);
        progressBar.setMax(100);
        webView = (WebView) findViewById(R.id.captive_webview);
        // JavaScript is enabled and this activity is exposed as "Android", so injected scripts
        // reach the @JavascriptInterface methods below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "Android");

        CookieManager cookieManager = CookieManager.getInstance();
        // Portal pages that set cookies, including ones from other domains on API 21 and up, keep
        // them across redirects.
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Nothing to do before a probe URL exists or while the view shows a blank page,
                // such as the about:blank that pauseWebView loads.
                if (probeUrl == null || webView.getUrl() == null || webView.getUrl().equals("about:blank")) {
                    return;
                }

                // The first half of loading is stretched over the whole bar: 30% shows 60 and 49%
                // shows 98. From 50% the bar is hidden, except on the probe page, where it keeps
                // its last value.
                if (newProgress < 50) {
                    progressBar.setProgress(newProgress * 2);
                } else {
                    if (!webView.getUrl().equals(probeUrl.toString())) {
                        progressBar.hide();
                    }
                }
                // Fires once per page: not logged in, not the probe page, past 10%, and tag still
                // null. Setting the tag makes later ticks skip this block and keeps
                // loadTimeoutRunnable from failing the page. The argument script is injected
                // before the engine script, and the engine goes in only if it loaded.
                if (!loggedIn && !webView.getUrl().equals(probeUrl.toString()) && newProgress > 10 && webView.getTag() == null) {
                    updateState(UiState.LOGIN_IN_PROGRESS);
                    loginInProgress = true;
                    webView.setTag("");
                    timeoutHandler.removeCallbacks(loadTimeoutRunnable);
                    WiFireLogger.debug("WiFireAutoLogin", " injection time " + webView.getUrl());
                    if (loginArgs == null) {
                        loginArgs = new JSONObject();
                    }
                    try {
                        loginArgs.put("MANUALLOGIN", manualLogin);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String argsScript = AutoLoginManager.buildArgsScript(context, otp, loginArgs);

                    injectScript(argsScript);

                    String engineScript = AutoLoginManager.loadScript(context, "login_engine");
                    if (engineScript != null)
                        injectScript(engineScript);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failing main document switches to the error screen; failed images or
                // scripts are ignored. This overload is delivered from API 23.
                if (request.isForMainFrame()) {
                    updateState(UiState.LOGIN_ERROR);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Each new page re-arms injection (tag null), forgets its messages, arguments and
                // input count, and replaces any pending timeout with a fresh 10 s one.
                webView.setTag(null);
                userLogs.clear();
                loginArgs = null;
                inputRequestCount = 0;
                WiFireLogger.debug("WiFireAutoLogin", "loading " + pageUrl);
                log.append("\n Loading ").append(pageUrl);

                // Created lazily here, and the timeout is posted here, so this handler exists
                // before onProgressChanged cancels the timeout.
                if (timeoutHandler == null) {
                    timeoutHandler = new Handler();
                }
                timeoutHandler.removeCallbacks(loadTimeoutRunnable);
                timeoutHandler.postDelayed(loadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS);
            }

            @Override
            public void onPageFinished(WebView view, final String loadedPageUrl) {
                // Example: a probe load then a redirect to the portal gives count 2, so the second
                // finish adds 10 to progress.
                pageLoadCount++;
                if (pageLoadCount > 1)
                    progressView.setProgress(progressView.getProgress() + 10);
                // Ends the pull-to-refresh spinner started by onRefresh.
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                WiFireLogger.debug("WiFireAutoLogin", "loaded " + loadedPageUrl);
                log.append("\n Loaded ").append(loadedPageUrl);
            }
        });
        webView.loadUrl(null);
        // Starts with a null tag so the first real portal page can trigger injection.
        webView.setTag(null);

        progressView = (WiFireProgressView) findViewById(R.id.wifire_progress);
        // The progress view stays paused until LOGIN_IN_PROGRESS resumes it.
        progressView.pause();
        brandImage = (ImageView) findViewById(R.id.brand_image);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        ctaView = (TextView) findViewById(R.id.cta_name);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.webview_swipe_refresh);
        // A reload goes through onPageStarted again, so injection and the timeout are re-armed for
        // the reloaded page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    /**
     * Two bubbles pulse endlessly, the second starting 400 ms after the first so the pulses
     * alternate. updateState calls this again on each entry into LOGIN_IN_PROGRESS or
     * WIFI_INTERNET, building new animations and a new tap listener each time.
     */
    private void startBubbleAnimations() {
        View bubble1 = findViewById(R.id.login_bubble);
        View bubble2 = findViewById(R.id.login_bubble2);
        View touchBubble = findViewById(R.id.touch_bubble);

        bubble1.setVisibility(View.VISIBLE);

        final AnimationSet bubbleAnim1 = new AnimationSet(true);
        bubbleAnim1.setInterpolator(new DecelerateInterpolator());
        ScaleAnimation scaleAnim1 = createScaleAnimation();
        AlphaAnimation alphaAnimation = createAlphaAnimation();
        bubbleAnim1.addAnimation(scaleAnim1);
        bubbleAnim1.addAnimation(alphaAnimation);

        final AnimationSet bubbleAnim2 = new AnimationSet(true);
        bubbleAnim2.setInterpolator(new DecelerateInterpolator());
        ScaleAnimation scaleAnim2 = createScaleAnimation();
        AlphaAnimation alphaAnimation2 = createAlphaAnimation();
        bubbleAnim2.addAnimation(scaleAnim2);
        bubbleAnim2.addAnimation(alphaAnimation2);

        bubble1.startAnimation(bubbleAnim1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bubble2.setVisibility(View.VISIBLE);
                bubble2.startAnimation(bubbleAnim2);
            }
        }, 400);

        // A tap on the ripple area plays a short one-off bubble where it can be seen, independent
        // of the two endless ones.
        rippleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchBubble.setVisibility(View.VISIBLE);
                AnimationSet touchAnim = new AnimationSet(true);
                touchAnim.setInterpolator(new DecelerateInterpolator());
                ScaleAnimation touchScale = createScaleAnimation();
                AlphaAnimation touchAlpha = createAlphaAnimation();
                // A repeat count of 1 plays each 1200 ms animation twice, about 2.4 s, before the
                // scale listener hides the touch bubble.
                touchAlpha.setDuration(1200);
                touchAlpha.setRepeatMode(0);
                touchAlpha.setRepeatCount(1);
                touchScale.setDuration(1200);
                touchScale.setRepeatMode(0);
                touchScale.setRepeatCount(1);
                touchAnim.addAnimation(touchAlpha);
                touchAnim.addAnimation(touchScale);

                touchBubble.startAnimation(touchAnim);
                // The listener is attached to the scale part because its end marks the whole touch
                // animation finishing.
                touchScale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        touchBubble.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    private void stopBubbleAnimations() {
        View bubble1 = findViewById(R.id.login_bubble);
        View bubble2 = findViewById(R.id.login_bubble2);
        findViewById(R.id.touch_bubble);

        // Animations are cleared before hiding; with fill-after set, a hidden view would otherwise
        // keep its last transformed frame when shown again.
        bubble1.clearAnimation();
        bubble2.clearAnimation();

        bubble1.setVisibility(View.GONE);
        bubble2.setVisibility(View.GONE);
    }

    private ScaleAnimation createScaleAnimation() {
        // Grows from 10% to full size around the view's center over 2 s; fill-after holds the
        // final frame between repeats.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatMode(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        return scaleAnimation;
    }

    private AlphaAnimation createAlphaAnimation() {
        // Fades from opaque to transparent over the same 2 s, so each pulse grows while it
        // vanishes.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatMode(Animation.INFINITE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        return alphaAnimation;
    }

    /**
     * Switches the screen to a state after gating it. Without a readable SSID, OVER_TO_THE_USER,
     * LOGIN_SUCCESS and LOGIN_ERROR are dropped. Once logged in, only NO_WIFI and LOGIN_SUCCESS
     * pass. During a login, ANALYSING, WIFI_INTERNET, WIFI_LOCAL, LOGIN_IN_PROGRESS and
     * USER_DATA_UNAVAILABLE are dropped. For example, a LOGIN_ERROR from a state check after login
     * returns early and changes nothing. States that pass reset shared views to a baseline, and
     * each case changes only what differs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateState(final UiState state) {
        // The manual-login snackbar shown by autoLoginFailure never outlives a state change.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        String ssid = WifiConnector.getCurrentSsid(context);
        if (ssid != null) {
            titleView.setText(ssid);
        } else if (state == UiState.OVER_TO_THE_USER || state == UiState.LOGIN_SUCCESS || state == UiState.LOGIN_ERROR) {
            return;
        }

        // Any input or option dialog still open is closed as soon as the login has finished or
        // reached a state that passes the gate.
        if (loggedIn) {
            LoginInputDialog.sendUpdateBroadcast(context);
            dismissDialogs();
            if (state != UiState.NO_WIFI && state != UiState.LOGIN_SUCCESS)
                return;
        } else if (loginInProgress) {
            if (state != UiState.NO_WIFI && state != UiState.LOGIN_SUCCESS &&
                    state != UiState.LOGIN_ERROR && state != UiState.OVER_TO_THE_USER && state != UiState.TIMEOUT) {
                return;
            }
            LoginInputDialog.sendUpdateBroadcast(context);
            dismissDialogs();
        }

        // Terminal and handover states drop pending script messages so userLogRunnable has nothing
        // more to show.
        if (state == UiState.NO_WIFI || state == UiState.OVER_TO_THE_USER || state == UiState.LOGIN_SUCCESS || state == UiState.LOGIN_ERROR) {
            userLogs.clear();
        }

        // Baseline applied before every switch: overlay and progress visible, brand image, waiting
        // text and error panel hidden, refresh allowed.
        brandImage.setVisibility(View.GONE);
        waitingText.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        uiOverlay.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        this.state = state;
        swipeRefresh.setEnabled(true);
        // Re-runs onCreateOptionsMenu so the skip item matches the new state.
        invalidateOptionsMenu();

        switch (state) {
            case ANALYSING:
                // While analysing, refresh is off and the waiting text replaces the bubbles; the
                // overlay is removed.
                swipeRefresh.setEnabled(false);
                WifiConnector.getCurrentSsid(context);
                waitingText.setVisibility(View.VISIBLE);
                uiOverlay.setVisibility(View.GONE);
                stopBubbleAnimations();
                rippleContainer.setVisibility(View.GONE);
                fab.hide();
                ctaView.setVisibility(View.GONE);
                break;
            case LOGIN_IN_PROGRESS:
                // Progress restarts at 0 for this portal page; the +4 and +10 increments then
                // build on it.
                progressView.resume();
                progressView.setProgress(0);
                rippleContainer.setVisibility(View.VISIBLE);
                startBubbleAnimations();
                progressView.resume();
                fab.hide();
                ctaView.setVisibility(View.GONE);
                reportEvent("Captive web form loaded", null);
                break;
            case OVER_TO_THE_USER:
                // Hands the page to the user: the touch-swallowing overlay goes and the argument
                // script is re-injected with the current MANUALLOGIN value. The WebView becomes
                // focusable and the refresh layout lets focus reach descendants, so form fields
                // can take keyboard input.
                uiOverlay.setVisibility(View.GONE);
                stopBubbleAnimations();
                fab.hide();
                ctaView.setVisibility(View.GONE);

                if (loginArgs == null) {
                    loginArgs = new JSONObject();
                }
                try {
                    loginArgs.put("MANUALLOGIN", manualLogin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String scriptManual = AutoLoginManager.buildArgsScript(context, otp, loginArgs);
                injectScript(scriptManual);

                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                swipeRefresh.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                break;
            case LOGIN_SUCCESS:
                // The whole raw resource is read as one token, because the \\A delimiter matches
                // only at input start. An empty file sets ctaConfig to " " and throws IOException
                // to skip parsing; the empty catch below swallows it and the default URL and text
                // stay in place.
                if (ctaConfig == null) {
                    try {
                        InputStream fileStream = context.getResources().openRawResource(R.raw.wifire_config);
                        Scanner fileScanner = new Scanner(fileStream).useDelimiter("\\A");
                        ctaConfig = fileScanner.hasNext() ? fileScanner.next() : null;
                        fileStream.close();
                        if (ctaConfig == null) {
                            ctaConfig = " ";
                            WiFireLogger.log("Custom captive CTA bundle not found");
                            throw new IOException("No cta file");
                        }

                        try {
                            // Expects a "captive_config" object with optional "target", "cta_text"
                            // and "bundle_params". A target of "finish" (any case) makes the
                            // button only close the screen. A string that parses as a URL becomes
                            // ctaUrl. Anything else is loaded as a class name, and an unknown
                            // class throws WiFireException.
                            JSONObject jsonResponse = new JSONObject(ctaConfig).getJSONObject("captive_config");
                            ctaBundle = new Bundle();
                            if (jsonResponse.has("target")) {
                                String target = jsonResponse.getString("target");
                                if (target.equalsIgnoreCase("finish")) {
                                    finishAfterCta = true;
                                } else {
                                    // The target is either a URL to open or an activity class name
                                    try {
                                        new URL(target);
                                        ctaUrl = target;
                                    } catch (MalformedURLException e) {
                                        try {
                                            ctaClass = Class.forName(target);
                                        } catch (
                                                ClassNotFoundException e2) {
                                            throw new WiFireException("Invalid class name for CTA target " + target);
                                        }
                                    }
                                }
                            }
                            if (jsonResponse.has("cta_text")) {
                                ctaText = jsonResponse.getString("cta_text");
                            }
                            if (jsonResponse.has("bundle_params")) {
                                JSONObject jsonArgs = jsonResponse.getJSONObject("bundle_params");
                                // Every parameter is read with getString, so a number such as 5 is
                                // stored as the text "5". The bundle is attached only when the
                                // target is an activity class.
                                for (Iterator<String> iterator = jsonArgs.keys(); iterator.hasNext(); ) {
                                    String key = iterator.next();
                                    String value = jsonArgs.getString(key);
                                    ctaBundle.putString(key, value);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            WiFireLogger.error("Invalid CTA target parameter");
                        }
                    } catch (IOException e) {
                    }
                }
                progressView.resume();
                progressView.setProgress(100);
                rippleContainer.setVisibility(View.GONE);
                if (hotspot != null && hotspot.getPlaceName() != null) {
                    setSubtitle(String.format(context.getString(R.string.captive_subtitle_enjoy_place), hotspot.getPlaceName()));
                } else {
                    setSubtitle(context.getString(R.string.captive_subtitle_enjoy));
                }
                if (ctaText == null) {
                    ctaText = context.getString(R.string.captive_action_start_browsing);
                }
                ctaView.setText(ctaText);
                // Unless finishAfterCta is set, the button opens the configured activity or URL
                // and then finishes. If no activity can handle the intent, WiFireException is
                // thrown and finish() is not reached.
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!finishAfterCta) {
                            Intent intent;
                            if (ctaClass != null) {
                                intent = new Intent(context, ctaClass);
                                intent.putExtras(ctaBundle);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl));
                            }
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                throw new WiFireException("Invalid target for Captive CTA " + ((ctaClass != null && ctaClass.getSimpleName() != null) ? ctaClass.getSimpleName() : ""));
                            }
                        }
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_done);
                titleView.setText(R.string.captive_title_online);
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                stopBubbleAnimations();
                break;
            case NO_WIFI:
                ((ImageView) findViewById(R.id.web_err_img)).setImageResource(R.drawable.c_rex);
                TextView errorTitleView = (TextView) findViewById(R.id.web_error_title);
                TextView errorDetailView = (TextView) findViewById(R.id.web_error_detail);
                TextView errorCodeView = (TextView) findViewById(R.id.web_error_code);
                errorTitleView.setText(R.string.web_err_no_wifi_title);
                errorDetailView.setText(R.string.web_err_no_wifi_subtitle);
                errorCodeView.setText(R.string.web_err_no_wifi_code);
                uiOverlay.setVisibility(View.GONE);
                stopBubbleAnimations();
                rippleContainer.setVisibility(View.GONE);
                fab.hide();
                ctaView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                pauseWebView(false);
                swipeRefresh.setEnabled(false);
                reloadButton.setText(R.string.captive_action_close);
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            case WIFI_INTERNET:
                // Internet already works, so nothing is driven; the button only closes.
                progressView.pause();
                rippleContainer.setVisibility(View.VISIBLE);
                setSubtitle(context.getString(R.string.captive_subtitle_internet_already));
                ctaView.setText(R.string.captive_action_close);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_clear_white_36dp);
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                startBubbleAnimations();
                break;
            case LOGIN_ERROR:
                ((ImageView) findViewById(R.id.web_err_img)).setImageResource(R.drawable.err);
                errorTitleView = (TextView) findViewById(R.id.web_error_title);
                errorDetailView = (TextView) findViewById(R.id.web_error_detail);
                errorCodeView = (TextView) findViewById(R.id.web_error_code);
                errorTitleView.setText(R.string.web_err_load_title);
                errorDetailView.setText(R.string.web_err_load_subtitle);
                errorCodeView.setText(R.string.web_err_load_code);
                uiOverlay.setVisibility(View.GONE);
                stopBubbleAnimations();
                rippleContainer.setVisibility(View.GONE);
                fab.hide();
                ctaView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                pauseWebView(false);
                swipeRefresh.setEnabled(false);
                reloadButton.setText(R.string.reload);
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reportRetry();
                        recreate();
                    }
                });
                break;
            case TIMEOUT:
                ((ImageView) findViewById(R.id.web_err_img)).setImageResource(R.drawable.err);
                errorTitleView = (TextView) findViewById(R.id.web_error_title);
                errorDetailView = (TextView) findViewById(R.id.web_error_detail);
                errorCodeView = (TextView) findViewById(R.id.web_error_code);
                errorTitleView.setText(R.string.web_err_timeout_title);
                errorDetailView.setText(R.string.web_err_timeout_subtitle);
                errorCodeView.setText(R.string.web_err_timeout_code);
                uiOverlay.setVisibility(View.GONE);
                stopBubbleAnimations();
                rippleContainer.setVisibility(View.GONE);
                fab.hide();
                ctaView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                pauseWebView(false);
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchToManualLogin();
                    }
                });
                reloadButton.setText(R.string.continue_manually);
                break;
            case WIFI_LOCAL:
                // No login is attempted; the screen shows the connectivity-issue subtitle with a
                // close button.
                progressView.pause();
                rippleContainer.setVisibility(View.VISIBLE);
                setSubtitle(context.getString(R.string.captive_subtitle_connectivity_issue));
                ctaView.setText(R.string.captive_action_close);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_clear_white_36dp);
                stopBubbleAnimations();
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                break;
            case USER_DATA_UNAVAILABLE:
                // Shows the host app's label and icon in place of the progress view. The button
                // starts the host app's launch intent and closes this screen.
                rippleContainer.setVisibility(View.GONE);

                final PackageManager pm = getPackageManager();
                String packageName = getPackageName();
                ApplicationInfo appInfo;
                try {
                    appInfo = pm.getApplicationInfo(getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    appInfo = null;
                }
                final String applicationName = (String) pm.getApplicationLabel(appInfo);
                setSubtitle(String.format(context.getString(R.string.captive_subtitle_no_user_data), applicationName));
                String action = String.format(context.getString(R.string.captive_action_launch_app), applicationName);
                ctaView.setText(action);
                try {
                    Drawable appIcon = pm.getApplicationIcon(packageName);
                    brandImage.setImageDrawable(appIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                fab.setImageResource(R.drawable.ic_chevron_right_black_24dp);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(pm.getLaunchIntentForPackage(packageName));
                        finish();
                    }
                });
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                brandImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The static listener must be set before launching so the service's result reaches onResult;
     * finish() clears it again.
     */
    private void startStateService() {
        WiFire.networkStateListener = this;
        WiFiStateService.launch(context);
    }

    /**
     * Receives a JSON array of strings from the page script. Each is added to the set for later
     * analytics, and malformed JSON is only printed.
     */
    @JavascriptInterface
    public void regexesMatched(String matchesJson) {
        try {
            JSONArray array = new JSONArray(matchesJson);
            for (int i = 0; i < array.length(); i++) {
                String match = array.getString(i);
                regexesMatched.add(match);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the message; success is decided by onResult seeing internet access, not by this
     * callback.
     */
    @JavascriptInterface
    public void autoLoginSuccess(String message) {
        log.append("\nSuccess ").append(message);
        WiFireLogger.debug("WebInterface success", message);
    }

    /**
     * Duplicate messages are ignored. The display chain starts only when the map reaches exactly
     * one entry, so a message added after the chain has stopped waits until the map is cleared and
     * refilled.
     */
    @JavascriptInterface
    public void userLog(String message) {
        if (!userLogs.containsKey(message)) {
            userLogs.put(message, false);
            if (userLogs.size() == 1) {
                mainHandler.post(userLogRunnable);
            }
        }
    }

    /**
     * Failure reason and FAILED code are set at once on the bridge thread. The screen reaction is
     * posted to the main thread, and reportFailure runs immediately on the calling thread. The
     * reason is stripped of quotes and matched in both its readable and code forms.
     */
    @JavascriptInterface
    public void autoLoginFailure(final String reason) {
        failureType = reason;
        resultCode = WiFire.CAPTIVE_LOGIN_FAILED;
        WiFireLogger.debug("WebInterface failure", reason);
        log.append("\nFailure ").append(reason);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String title = context.getString(R.string.captive_options_title_failed);
                switch (WifiConnector.stripQuotes(reason)) {
                    // The script cannot finish by itself, so the page goes to the user with a
                    // persistent snackbar whose OK action only dismisses it.
                    case "Cannot automatically login to this network":
                    case "NO_SUBMIT_OR_SKIP":
                        switchToManualLogin();
                        snackbar = Snackbar.make(webView, R.string.failed_manual_message, Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });
                        snackbar.show();
                        break;
                    case "Something seems to have gone wrong":
                    case "TIMEOUT":
                        updateState(UiState.TIMEOUT);
                        break;
                    case "Page did not load":
                    case "PAGE_NOT_LOADED":
                        updateState(UiState.LOGIN_ERROR);
                        break;
                    // Any unrecognised reason opens the options dialog with the failed title,
                    // which makes it non-cancelable.
                    default:
                        showOptionsDialog(title);
                }
            }
        });

        reportFailure();
    }

    /**
     * Receives a JSON array of field names the page needs. A lone "otp" opens a dialog only while
     * no OTP has arrived. Any other single field always goes to userInputDialog, which still
     * applies its own count check. Several fields open a dialog only on the first request for the
     * page. Example: ["otp"] after an OTP broadcast does nothing.
     */
    @JavascriptInterface
    public void nativeInputRequired(final String inputJson) {
        WiFireLogger.debug("WebInterface native", inputJson);
        log.append("\nInputRequired ").append(inputJson);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray inputArray = new JSONArray(inputJson);
                    if (inputArray.length() > 0) {
                        if (inputArray.length() == 1) {
                            if (inputArray.getString(0).equalsIgnoreCase("otp")) {
                                if (otp == null) {
                                    userInputDialog(inputArray, null);
                                }
                            } else {
                                userInputDialog(inputArray, null);
                            }
                        } else if (inputRequestCount == 0) {
                            userInputDialog(inputArray, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives an object like {"error":[...],"inputRequired":[...]}. Errors are joined with a
     * newline after each, so ["Bad","Retry"] gives "Bad\nRetry\n". A dialog with that text appears
     * only when "inputRequired" is present and exactly one request was already made for this page.
     * The text is kept as providerError for the finish and manual-login reports.
     */
    @JavascriptInterface
    public void errorWithInputReqd(final String errorJson) {
        WiFireLogger.debug("WebInterface errorWithInputReqd", errorJson);
        log.append("\nErrorWithInputRequired ").append(errorJson);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(errorJson);
                    String errorText = null;
                    if (object.has("error")) {
                        JSONArray errorArray = object.getJSONArray("error");
                        errorText = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            errorText += errorArray.get(i) + "\n";
                        }
                    }
                    JSONArray array = null;
                    if (object.has("inputRequired")) {
                        array = object.getJSONArray("inputRequired");
                    }
                    if (array != null && (array.length() > 0 || errorText != null) && inputRequestCount == 1) {
                        providerError = errorText;
                        userInputDialog(array, errorText);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void log(final String message) {
        log.append("\nLog ").append(message);
        WiFireLogger.debug("WiFireAutoLogin log", message);
    }

    /**
     * Saves the current page as "<millis>__<ssid>.mht" and lists the name for analytics. If the
     * SSID contains a path separator, the name fails isSingleFileName and nothing is saved.
     */
    @JavascriptInterface
    public void pageLoadComplete() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ssid != null) {
                    String name = System.currentTimeMillis() + "__" + ssid + ".mht";
                    if (!isSingleFileName(name)) {
                        return;
                    }
                    AutoLoginManager.savePage(context, webView, name);
                    captivePages.add(name);
                }
            }
        });
    }

    /**
     * Called for every state check, about every 5 seconds. It translates the WiFiState into a
     * screen state and records a failure cause when none was set yet.
     */
    @Override
    public void onResult(WiFiState state) {
        WiFireLogger.debug("WiFireAutoLogin", "State " + state.name());
        log.append("\nRecurring state check - ").append(state.name());
        switch (state) {
            case NO_WIFI:
                updateState(UiState.LOGIN_ERROR);
                if (resultCode == WiFire.CAPTIVE_LOGIN_CANCELLED) {
                    // The cause depends on whether a portal page had started being driven.
                    if (!loginInProgress) {
                        failureType = "Failed to get redirect URL";
                    } else {
                        failureType = "Internet connection lost";
                    }
                    resultCode = WiFire.CAPTIVE_LOGIN_NETWORK_FAILURE;
                }
                break;
            case WIFI_CAPTIVE_PORTAL:
                // Everything below runs only until injection starts; later captive-portal results
                // change nothing.
                if (!loginInProgress) {
                    updateState(UiState.ANALYSING);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The network comes from the system intent or is looked up, then bound
                        // through AutoLoginManager; finish() undoes the binding. A network without
                        // capabilities is treated as gone, and the screen closes.
                        if (network == null) {
                            network = AutoLoginManager.findCaptiveNetwork(context);
                        }
                        AutoLoginManager.bindToNetwork(context, network);

                        if (network != null && connectivityManager.getNetworkCapabilities(network) == null) {
                            WiFireLogger.error("Network has no capabilities, exiting");
                            finish();
                            break;
                        }
                    }

                    if (!loginStarted) {
                        loginStarted = true;
                        AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("Captive auto-login attempt"))
                                .setSsid(WifiConnector.getCurrentSsid(context)).setCaptivePages(captivePages);

                        new Analytics.AnalyticsEventBuilder(context).setCategory("Captive auto-login").setAction("Captive auto-login attempt")
                                .setLabel(WifiConnector.getCurrentSsid(context)).setEvent(event).send();
                    }

                    // Runs on every captive-portal check before injection, so registration may be
                    // attempted more than once; IllegalArgumentException from it is only printed.
                    LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
                    IntentFilter filter = new IntentFilter("otpReceived");
                    try {
                        instance.registerReceiver(otpReceiver, filter);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Undoes an earlier pauseWebView, which pauses the WebView's timers.
                    webView.onResume();
                    webView.resumeTimers();

                    // The first page is loaded only while the WebView has no URL. After any load,
                    // including the about:blank from pauseWebView, later checks do not reload. The
                    // redirect URL captured by WiFireReceiver is preferred over the probe URL.
                    if (webView.getUrl() == null) {
                        log.append("\nStarted at ").append(System.currentTimeMillis());
                        String currentUrl = WiFireReceiver.getCurrentRedirectUrl(context);
                        if (currentUrl != null) {
                            webView.loadUrl(currentUrl);
                        } else {
                            webView.loadUrl(probeUrl.toString());
                        }
                    }
                }
                break;
            case WIFI_LOCAL:
                updateState(UiState.LOGIN_ERROR);
                if (resultCode == WiFire.CAPTIVE_LOGIN_CANCELLED) {
                    if (!loginInProgress) {
                        failureType = "Failed to get redirect URL";
                    } else {
                        failureType = "Login page failed to load";
                    }
                    resultCode = WiFire.CAPTIVE_LOGIN_NETWORK_FAILURE;
                }
                break;
            case WIFI_INTERNET:
                // Before injection this shows the already-online screen; during a login it shows
                // success, blanks the page and, on API 23 and up, tells the system the portal is
                // dismissed.
                if (!loginInProgress) {
                    updateState(UiState.WIFI_INTERNET);
                } else if (!loggedIn) {
                    pauseWebView(true);
                    updateState(UiState.LOGIN_SUCCESS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (captivePortal != null)
                            captivePortal.reportCaptivePortalDismissed();
                    }
                    progressView.setProgress(100);
                }
                // Runs once. Reaching internet without manual login counts as success even when no
                // portal page was ever driven.
                if (!loggedIn) {
                    loggedIn = true;
                    if (!manualLogin) {
                        resultCode = WiFire.CAPTIVE_LOGIN_SUCCESS;
                        log.append("\nSuccess at ").append(System.currentTimeMillis());

                        AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("Captive auto-login success"))
                                .setSsid(ssid).setRegexesMatched(new ArrayList<>(regexesMatched))
                                .setCaptivePages(captivePages).setLog(log.toString());
                        reportEvent("Captive auto-login success", event);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Messages containing "wifire_captive_args" are logged as argument injections. API 19 and up
     * use evaluateJavascript and log the returned value; older versions post a javascript URL load
     * to the view's thread.
     */
    private void injectScript(String js) {
        if (js.contains("wifire_captive_args")) {
            log.append("\n Injecting args");
        } else {
            log.append("\n Injecting script");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    WiFireLogger.debug("WiFireAutoLogin injection", s);
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(AutoLoginManager.toJavascriptUrl(js));
                }
            });
        }
    }

    /**
     * Shows a dialog only while on Wi-Fi and either no dialog was shown for this page or an error
     * must be displayed. Retaining the instance keeps the fragment across configuration changes.
     * show() fails with IllegalStateException after the state is saved; that is only printed, and
     * the count rises only when showing succeeded.
     */
    public void userInputDialog(JSONArray inputArray, @Nullable String error) {
        if (WifiConnector.isConnectedToWifi(context) && (inputRequestCount <= 0 || error != null)) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                LoginInputDialog inputDialog = LoginInputDialog.newInstance(inputArray, error);
                inputDialog.setRetainInstance(true);
                inputDialog.show(manager, "LoginInputDialog");
                inputRequestCount++;
                log.append("\nUser input requested");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSubmitted(JSONObject object) {
        log.append("\nUser input received");
        // Only the first OTP is kept; later answers are still injected, but with the stored otp
        // field.
        if (object.has("OTP") && otp == null) {
            try {
                otp = object.getString("OTP");
                object.put("MANUALLOGIN", manualLogin);
                object.put("ARGS_UPDATED", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setSubtitle("Filling received data");
        String script = AutoLoginManager.buildArgsScript(context, otp, object);
        injectScript(script);
        // ARGS_UPDATED goes into the injected arguments, then is removed before the object is
        // kept. The count is forced to 1 so a following errorWithInputReqd may ask again.
        if (object.has("ARGS_UPDATED")) {
            object.remove("ARGS_UPDATED");
            inputRequestCount = 1;
        }
        // Kept so later re-injections, such as on OVER_TO_THE_USER or an OTP broadcast, resend the
        // user's answers.
        loginArgs = object;
        reportEvent("Captive enter OTP manually", null);
    }

    /**
     * Cancelling the input leaves the login stuck, so the non-cancelable options dialog asks how
     * to continue.
     */
    @Override
    public void onCancelled() {
        log.append("\nUser input cancelled");
        showOptionsDialog(context.getString(R.string.captive_options_title_interrupted));
    }

    /**
     * Sets the result, reports, then tears down. The "reason" extra and reports apply only when
     * neither logged in nor handed over, and reports only while still cancelled: a provider error
     * report when one was recorded, otherwise the once-only failure report. Nulling the handlers
     * also makes the network callbacks ignore late events.
     */
    @Override
    public void finish() {
        Intent result = new Intent();
        if (!loggedIn && !manualLogin) {
            result.putExtra("reason", failureType);
            if (resultCode == WiFire.CAPTIVE_LOGIN_CANCELLED) {
                if (providerError != null) {
                    reportProviderError();
                } else {
                    reportFailure();
                }
            }
        }
        setResult(resultCode, result);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (webView != null) {
            // Pausing is posted to the view's thread rather than run inline.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    pauseWebView(true);
                }
            });
        }
        WiFire.networkStateListener = null;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(userLogRunnable);
        }
        mainHandler = null;
        if (stateHandler != null) {
            stateHandler.removeCallbacks(stateCheckRunnable);
        }
        stateHandler = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AutoLoginManager.unbindNetwork(context);
        }
        super.finish();
    }

    private void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    /**
     * pauseTimers pauses timers of every WebView in the process. With clear, the document is
     * emptied and a blank page loaded (clearView below API 18). onProgressChanged ignores the
     * blank page.
     */
    private void pauseWebView(boolean clear) {
        webView.pauseTimers();
        if (clear) {
            injectScript("document.open();document.close();");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Confirmation is asked only while no failure cause is recorded and login has not
        // finished; otherwise back leaves at once.
        if (failureType == null && !loggedIn) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    private Bitmap captureScreen() {
        // Copies the content view's drawing cache so the bitmap stays valid after the cache is
        // disabled. Exceptions are caught by the callers.
        View root = findViewById(android.R.id.content);
        root.setDrawingCacheEnabled(true);
        Bitmap snapshot = root.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(snapshot);
        root.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Sends at most one failure event per instance, with a screenshot, saved pages, matched
     * patterns and the full log.
     */
    private void reportFailure() {
        if (!failureReported) {
            try {
                saveScreenshot(captureScreen());
            } catch (Exception ignore) {
                WiFireLogger.error(ignore.getMessage());
            }
            log.append("\nFailed at ").append(System.currentTimeMillis());

            AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("Captive login failure"))
                    .setSsid(ssid).setFailureType(failureType).setScreenShots(screenShots)
                    .setCaptivePages(captivePages).setRegexesMatched(new ArrayList<>(regexesMatched)).setLog(log.toString());
            reportEvent("Captive login failure", event);

            failureReported = true;
        }
    }

    /**
     * Unlike reportFailure this has no once-only guard; it also carries the provider's error text.
     */
    private void reportProviderError() {
        try {
            saveScreenshot(captureScreen());
        } catch (Exception ignore) {
            WiFireLogger.error(ignore.getMessage());
        }
        log.append("\nCaptive error at ").append(System.currentTimeMillis());

        AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("Captive provider error"))
                .setSsid(ssid).setCaptivePages(captivePages).setScreenShots(screenShots)
                .setRegexesMatched(new ArrayList<>(regexesMatched)).setLog(log.toString()).setError(providerError);
        reportEvent("Captive provider error", event);
    }

    /**
     * Setting failureType here also means a later back press leaves without the cancel dialog.
     */
    private void reportRetry() {
        log.append("\nRetry at ").append(System.currentTimeMillis());
        failureType = "userRetry";
        AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("Captive retry"))
                .setSsid(ssid).setFailureType(failureType).setCaptivePages(captivePages)
                .setRegexesMatched(new ArrayList<>(regexesMatched)).setLog(log.toString());
        reportEvent("Captive retry", event);
    }

    private void reportManualLogin() {
        log.append("\nManual at ").append(System.currentTimeMillis());
        AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("Captive login manually"))
                .setSsid(ssid).setRegexesMatched(new ArrayList<>(regexesMatched))
                .setLog(log.toString()).setCaptivePages(captivePages).setError(providerError);
        reportEvent("Captive login manually", event);
    }

    /**
     * event may be null for plain events; the SSID is always the label.
     */
    private void reportEvent(String action, AnalyticsEvent event) {
        new Analytics.AnalyticsEventBuilder(context).setCategory("Captive auto-login").setAction(action).setLabel(ssid).setEvent(event).send();
    }

    /**
     * Only one options dialog at a time and none while finishing. It is cancelable only with the
     * normal title, and option indexes 0 retry, 1 manual and 2 cancel must match the order of
     * captive_login_options.
     */
    private void showOptionsDialog(String title) {
        if (!isFinishing() && (optionsDialog == null || !optionsDialog.isShowing())) {
            String[] options = getResources().getStringArray(R.array.captive_login_options);
            AlertDialog.Builder builder = new AlertDialog.Builder(WiFireAutoLogin
                    .this);
            builder.setTitle(title);
            builder.setCancelable(title.equals(context.getString(R.string.captive_options_title_normal)));
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing any option resets a recorded network failure to cancelled, while
                    // FAILED is kept.
                    if (resultCode != WiFire.CAPTIVE_LOGIN_FAILED) {
                        resultCode = WiFire.CAPTIVE_LOGIN_CANCELLED;
                    }
                    switch (which) {
                        case 0:
                            manualLogin = false;
                            reportRetry();
                            recreate();
                            break;
                        case 1:
                            switchToManualLogin();
                            break;
                        case 2:
                            failureType = "userCancelled";
                            finish();
                            break;
                    }
                }
            });
            try {
                optionsDialog = builder.create();
                optionsDialog.show();
            } catch (Exception e) {
                // A failing create or show only skips the dialog; the activity keeps running.
                e.getMessage();
            }
        }
    }

    private void dismissDialogs() {
        try {
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            if (cancelDialog != null && cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Runs once per instance. Because finish() reports only when manualLogin is false, manual
     * sessions end without a reason extra or failure report.
     */
    private void switchToManualLogin() {
        if (!manualLogin) {
            failureType = "userManual";
            manualLogin = true;
            updateState(UiState.OVER_TO_THE_USER);
            reportManualLogin();
        }
    }

    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WiFireAutoLogin.this);
        builder.setTitle(R.string.login_cancel_title);
        builder.setMessage(R.string.login_cancel_message);
        builder.setPositiveButton(R.string.login_cancel_no, null);
        // Yes records the cancel (unless a cause is already set) and calls the superclass
        // directly, skipping this class's onBackPressed check.
        builder.setNegativeButton(R.string.login_cancel_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (failureType == null) {
                    failureType = "userCancelled";
                    log.append("\nCancelled at ").append(System.currentTimeMillis());
                }
                WiFireAutoLogin.super.onBackPressed();
            }
        });
        cancelDialog = builder.show();
    }

    /**
     * Writes a PNG named "<millis>__<ssid>.png" into app storage; the quality value is ignored for
     * PNG. The list entry is prefixed with the Settings.Secure.ANDROID_ID value. An SSID with a
     * path separator skips the save.
     */
    private void saveScreenshot(Bitmap bitmap) {
        String path = getFilesDir().getAbsolutePath();
        String fileName = System.currentTimeMillis() + "__" + ssid + ".png";
        String file = path + File.separator + fileName;
        if (bitmap != null && isSingleFileName(fileName)) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                String deviceId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                screenShots.add(deviceId + "__" + fileName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True when the name has no directory part: "123__Cafe.png" passes, while "123__a/b.png"
     * yields "b.png" and fails.
     */
    private static boolean isSingleFileName(String name) {
        return name.equals(new File(name).getName());
    }

    /**
     * Screen states handled by updateState; onResult, the WebView callbacks, script failures and
     * the network callback choose among them.
     */
    private enum UiState {
        NO_WIFI, WIFI_INTERNET, LOGIN_SUCCESS, LOGIN_ERROR, OVER_TO_THE_USER, ANALYSING, WIFI_LOCAL, USER_DATA_UNAVAILABLE, LOGIN_IN_PROGRESS, TIMEOUT
    }
}
