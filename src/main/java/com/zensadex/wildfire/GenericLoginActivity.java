/*
 * Runs a captive-portal login page in a WebView bound to the Wi-Fi network, records what the user
 * types into its forms, and replays a saved login on later visits to the same SSID. onCreate binds
 * the process to the Wi-Fi network, registers a loss callback, and after 2 s delayedUrlOpener
 * loads a stored redirect URL or the generate_204 check URL. Page events run testForCaptivePortal,
 * which stores the probe's HTTP code in currentNetworkState, and track a page index through
 * history and lastOpenedUrl. The public jQueryLoaded and userInputRecorded methods replay or start
 * recording per page index. Recorded input is offered in a bottom sheet and persisted locally and
 * to Firebase.
 */
package com.zensadex.wildfire;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.databaseHelper.RecordedLoginDB;
import com.zensadex.wildfire.models.RecordedLoginItem;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.LoginJsonComparator;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericLoginActivity extends AppCompatActivity {

    private static final String TAG = "GenericLoginActivity";
    /**
     * Used as both the connect and the read timeout of the probe in testForCaptivePortal.
     */
    private static final int SOCKET_TIMEOUT_MS = 10000;
    Context mContext;
    private WebView webView;
    RecordedLoginDB recordedLoginDB;
    WifiManager wifiManager;
    /**
     * Guards onPageFinished so the hotspot's redirect URL is pushed at most once per activity
     * instance.
     */
    boolean redirectUrlPushed = false;
    /**
     * Comes from the "manuallyStarted" intent extra; when true the address bar is shown and
     * success does not close the activity. jQueryLoaded clears it once a replay starts or the
     * recorded pages run out.
     */
    boolean manuallyInitiated = false;
    /**
     * Set only by the bottom sheet's remember button; afterwards every page start past index 0
     * stores that page's recorded input.
     */
    boolean recordForNetwork = false;
    /**
     * Keeps the remember sheet to one showing, and lets loginSuccessful close a manual session
     * once the user has seen it without choosing remember.
     */
    boolean bottomSheetDisplayed = false;
    /**
     * Parallel arrays indexed by page index: sorted field entries per page, and the page URL
     * without its query string.
     */
    JSONArray loginJson = new JSONArray(), loginUrlJson = new JSONArray();
    private URL mURL;
    /**
     * currentPageCount is -1 until the first counted page finishes, then 0, 1, … per distinct
     * page. currentNetworkState holds the last probe's HTTP code, -1 meaning unknown or failed,
     * 204 meaning internet is reachable.
     */
    int currentPageCount = -1, currentNetworkState = -1;
    /**
     * Maps each finished URL to the page index it first got, so revisiting a URL restores that
     * index instead of advancing it.
     */
    HashMap<String, Integer> history = new HashMap<>();
    String ssid;
    boolean webViewLoading;
    View networkStatus, autoFillLayout, cancelAutoFill;
    EditText addressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView networkStatusText;
    View networkStatusDismiss;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    Network network;
    ConnectivityManager connectivityManager;

    /**
     * Starts true and follows onResume/onPause so the bottom sheet is never shown while the
     * activity is in the background.
     */
    boolean paused = true;
    /**
     * Stops a second finish of the same URL from advancing the page index.
     */
    String lastOpenedUrl;
    /**
     * Latest input reported for the page being shown; reset to null whenever a new page is
     * counted, and read when the next page starts.
     */
    JSONObject currentPageLoginJson;
    String currentPageUrl;

    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Network login");
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

        // The manual flag decides later whether success or failure closes the activity.
        manuallyInitiated = getIntent().getBooleanExtra("manuallyStarted", false);
        networkStatus = findViewById(R.id.network_status);
        autoFillLayout = findViewById(R.id.autofill_layout);
        cancelAutoFill = findViewById(R.id.cancel_autofill);
        addressBar = (EditText) findViewById(R.id.address_bar);
        addressBar.setOnEditorActionListener(onEditorActionListener);
        addressBar.setSelectAllOnFocus(true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webview_swipe_refresh);
        networkStatusText = (TextView) findViewById(R.id.network_status_text);
        networkStatusDismiss = findViewById(R.id.network_status_dismiss);
        networkStatusDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkStatus.setVisibility(View.GONE);
                // The "dismissed" tag is checked before the probe result shows the banner again,
                // so a dismissed banner stays hidden.
                networkStatus.setTag("dismissed");
            }
        });
        cancelAutoFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoFillLayout.setVisibility(View.GONE);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        mContext = this;
        recordedLoginDB = new RecordedLoginDB(mContext);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no SSID the result is set to failure; loginSuccessful closes the activity unless it
        // was started manually, but setup below still runs.
        ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid != null) {
            ssid = Util.formatSsidText(ssid);
            actionBar.setSubtitle(ssid);
        } else {
            loginSuccessful(false);
        }

        // Manual mode replaces the title and SSID subtitle with a visible address bar.
        if (manuallyInitiated) {
            actionBar.setTitle("");
            actionBar.setSubtitle("");
            addressBar.setVisibility(View.VISIBLE);
        }

        NotificationUtils.cancelCaptiveNotification(this);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            // The probe host can be overridden with the "wildfire.connectivitycheck.url" system
            // property; "/generate_204" is always appended.
            mURL = new URL(System.getProperty("wildfire.connectivitycheck.url", "http://clients3.google.com") + "/generate_204");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        // Find the Wi-Fi network and bind the process to it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the last network of Wi-Fi type, then binds the whole process to it so the
            // WebView and the probe go over Wi-Fi even when another network is the default.
            Network[] networks = connectivityManager.getAllNetworks();
            for(Network n : networks){
                NetworkInfo nInfo = connectivityManager.getNetworkInfo(n);
                if(nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    this.network = n;
                }
            }
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                connectivityManager.bindProcessToNetwork(network);
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ConnectivityManager.setProcessDefaultNetwork(network);
            // Without a Wi-Fi network or its capabilities there is nothing to log in to, so the
            // activity closes and setup stops here.
            if (network == null) {
                finish();
                return;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                finish();
                return;
            }
        }

        // Track network state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Listens to all networks but reacts only to loss of the bound Wi-Fi network, which is
            // treated as a failed login; unregistered in onDestroy.
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network l)  {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network.equals(l)) {
                        loginSuccessful(false);
                    }
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback);
        }

        // Sanitized SSID used as the file name when each finished page is saved.
        final String ssidFilename = Util.removeSpecialCharacters(ssid);

        AnalyticsHelper.trackEvent("Engagement", "ENG: Generic login", ssid);

        webView = (WebView) findViewById(R.id.generic_login_webview);
        webView.setClickable(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response;
                // This one jQuery CDN URL is answered from the bundled asset so the page can load
                // it while the portal blocks outside traffic; every other request goes through the
                // default handling.
                if (url.endsWith("ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js")) {
                    InputStream jquery = null;
                    try {
                        jquery = getAssets().open("captivejs" + File.separator + "assets" + File.separator + "jquery.1.7.1.min.js");
                    } catch (IOException e) {
                        Log.e(TAG, "Error getting jQuery from assets");
                        e.printStackTrace();
                    }
                    response = new WebResourceResponse("text/javascript", "UTF-8", jquery);
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }
                return response;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Runs when leaving a page: if the network is not yet online, a page has been
                // counted, the sheet has not been shown and the recorded input contains "change",
                // the user is offered to remember the login.
                addressBar.setText(url);
                webViewLoading = true;

                if (currentNetworkState != 204 && currentPageCount > -1 && !bottomSheetDisplayed && currentPageLoginJson != null && currentPageLoginJson.toString().contains("change")) {
                    showLoginRememberBottomSheet(currentPageCount, currentPageLoginJson);
                }

                // After opting in, each later page's input is stored as the user moves on; page 0
                // is only stored through the remember button.
                if (currentPageCount > 0 && recordForNetwork) {
                    storeUserLogin(currentPageCount, currentPageLoginJson);
                }

                // The "google" tag is set once google.com has been loaded after success, and from
                // then on page events stop probing.
                if (webView.getTag() == null) {
                    testForCaptivePortal();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                webViewLoading = false;

                // save the redirect url
                if (currentPageCount == 0) {
                    RecordedLoginItem recordedLogin = recordedLoginDB.getSavedLogin(ssid);
                    if (recordedLogin!=null && recordedLogin.getRedirectUrl() == null) {
                        recordedLoginDB.setRedirectUrl(ssid, url);
                    }
                }

                autoFillLayout.setVisibility(View.GONE);

                // Finishes on the probe host after counting started leave the index alone.
                // Otherwise a new URL advances it and a known one restores it: A, B, then A again
                // gives 0, 1, 0.
                if (url.contains(mURL.getHost()) && currentPageCount > -1) {
                    Log.d("PageFinished", "Checker");
                } else if (lastOpenedUrl == null || !lastOpenedUrl.equals(url)) {
                    lastOpenedUrl = url;
                    if (history.containsKey(url)) {
                        currentPageCount = history.get(url);
                    } else {
                        currentPageCount++;
                    }
                    currentPageLoginJson = null;
                }

                Log.d("PageFinished", currentPageCount + " " + url);
                // Loads the jQuery loader on every finished page.
                injectScript("loadjQuery_android.js", "");

                if (currentPageCount > -1 && !history.containsKey(url)) {
                    history.put(url, currentPageCount);
                }

                addressBar.setText(url);

                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (addressBar.hasFocus()) {
                    addressBar.clearFocus();
                }

                // Keeps a copy of every finished page under the sanitized SSID.
                Util.saveCaptivePage(webView, ssidFilename);

                // Reaching a Google page is taken as proof that the login worked.
                if (url.startsWith("https://www.google.")) {
                    loginSuccessful(true);
                }
                // The first finished URL that is not the probe URL becomes the hotspot's redirect
                // URL; for an open hotspot with a key in App.lastOpenHotspot it is also written to
                // that Firebase node.
                if (!redirectUrlPushed && !url.contains(mURL.toString())) {
                    HotSpot hotSpot = WiFiUtils.getHotspot();
                    hotSpot.setRedirectUrl(url);
                    if (hotSpot.getType() != null && hotSpot.getType().equals("open") && App.lastOpenHotspot.containsKey(hotSpot.getSsid())) {
                        Map<String, Object> updatedData = new HashMap<String, Object>();
                        updatedData.put("redirectUrl", url);

                        DatabaseReference hsRef = App.hotSpotBase.child(App.lastOpenHotspot.get(hotSpot.getSsid()));
                        hsRef.updateChildren(updatedData);
                    }
                    redirectUrlPushed = true;
                }

                if (webView.getTag() == null) {
                    testForCaptivePortal();
                }
            }
        });
        // Exposes a WebViewInterface to page scripts under the name "Android".
        webView.addJavascriptInterface(new WebViewInterface(this), "Android");
        // The first page load waits 2 s.
        new Handler().postDelayed(delayedUrlOpener, 2000);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        addressBar.clearFocus();

        if (getIntent().getStringExtra("wasStartedFromWiFireNotificationClick") != null) {
            AnalyticsHelper.trackEvent("Notifications", "Captive login clicked", ssid);
        }

    }

    /**
     * Probes connectivity on a new thread: waits 1 s, requests the check URL without following
     * redirects or using caches, and writes the code to currentNetworkState (-1 on IOException).
     * Back on the UI thread, 204 means success; in manual mode it also shows the banner and loads
     * google.com once, tagging the WebView so later page events stop probing. -1 in manual mode
     * shows the no-access banner; every other code hides it.
     */
    private void testForCaptivePortal() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                HttpURLConnection urlConnection = null;
                int httpResponseCode = -1;
                try {
                    urlConnection = (HttpURLConnection) mURL.openConnection();
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
                    urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
                    urlConnection.setUseCaches(false);
                    // A portal's redirect is reported as its 3xx code rather than followed; codes
                    // of 400 and above make getInputStream throw, leaving -1.
                    urlConnection.getInputStream();
                    httpResponseCode = urlConnection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // Set in finally so a failed request also records -1 for onPageStarted and
                    // jQueryLoaded.
                    currentNetworkState = httpResponseCode;
                }
                final int finalHttpResponseCode = httpResponseCode;

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalHttpResponseCode == 204) {   // Already authenticated

                            loginSuccessful(true);

                            if (manuallyInitiated && networkStatus.getTag() == null) {

                                networkStatus.setVisibility(View.VISIBLE);
                                networkStatusText.setText(R.string.already_have_internet_access);

                                if (webView.getTag() == null) {
                                    webView.loadUrl("https://www.google.com");
                                    webView.setTag("google");
                                }

                                networkStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            }

                        } else if (finalHttpResponseCode == -1 && manuallyInitiated && networkStatus.getTag() == null) { // unable to open 204 url
                            // Seems this network does not work for TCP connection

                            networkStatus.setVisibility(View.VISIBLE);
                            networkStatusText.setText(R.string.no_internet_access);
                            networkStatus.setBackgroundColor(getResources().getColor(R.color.background_dark));

                        } else {
                            // Any other code, such as a portal's 302, means login is still
                            // pending, so the banner is hidden.
                            networkStatus.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Sets result 903 for success or 404 for failure. It closes the activity when it was not
     * started manually, or when the user saw the remember sheet and did not choose remember; a
     * manual session that opted to record stays open.
     */
    private void loginSuccessful(boolean done) {

        if (done) {
            setResult(903);
            NotificationUtils.cancelCaptiveNotification(this);
        } else {
            setResult(404);
        }

        if ((!recordForNetwork && bottomSheetDisplayed) || (!manuallyInitiated)) {
            finish();
        }
    }

    /**
     * CaptiveHelper builds the script from an asset name plus a call expression, and the result is
     * handed to loadUrl; if building throws, nothing is loaded.
     */
    private void injectScript(String scriptFileName, String jsFunc) {
        String script = null;
        try {
            script = CaptiveHelper.getCaptiveJsAsString(GenericLoginActivity.this, scriptFileName, jsFunc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Injecting " + scriptFileName + " " + jsFunc);
        if (script != null) {
            webView.loadUrl(script);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close button does three things in order: clear a focused address bar, stop a
                // page that is still loading, otherwise close.
                if (addressBar.isFocused()) {
                    addressBar.setText("");
                } else if (webViewLoading) {
                    webView.stopLoading();
                    Util.toast("Stopping page load", mContext);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the last probe returned 204, the login is done and a non-manual session closes. Otherwise
     * a saved login for this SSID is replayed for the current page; without one, or when no replay
     * starts, the generic helper and the recorder are injected with the same arguments.
     */
    public void jQueryLoaded() {
        Log.d(TAG, "jQuery injection succeeded");
        JSONObject args = CaptiveHelper.getCaptiveScriptArgs(null);
        if (currentNetworkState == 204) {
            if (!manuallyInitiated) {
                finish();
            }
        } else {

            boolean replaying = false;
            RecordedLoginItem item;
            try {
                item = recordedLoginDB.getSavedLogin(ssid);
            } catch (IllegalStateException e) {
                // A database error here abandons this page's automation, with no replay and no
                // recorder.
                return;
            }

            if (item != null) {
                try {

                    // Inject based on URL match if possible, otherwise use page count

                    JSONArray jsonArray = new JSONArray(item.getLoginData());
                    JSONArray urlArray = new JSONArray(item.getUrl());

                    // Only pages inside the recorded range are replayed; past that range the
                    // session stops being manual and the network is probed again.
                    if (currentPageCount < jsonArray.length() && jsonArray.getJSONArray(currentPageCount) != null) {
                        JSONArray tempArray = null;
                        // A stored URL equal to the current URL without its query picks that
                        // recorded page, so a reordered flow still replays the right form;
                        // otherwise the page index decides.
                        for (int i=0; i<urlArray.length(); i++) {
                            String url = urlArray.getString(i);
                            if (url.equals(getUrlWithoutParameters())) {
                                tempArray = jsonArray.getJSONArray(i);
                                Log.d("recorder", "Injecting based on url match");
                                break;
                            }
                        }

                        if (tempArray == null) {
                            tempArray = jsonArray.getJSONArray(currentPageCount);
                            Log.d("recorder", "Injecting based on page sequence");
                        }

                        if (tempArray != null) {

                            // Backslashes are escaped before single quotes so the JSON can sit in
                            // a single-quoted JS string: a\b becomes a\\b and it's becomes it\'s.
                            // The reverse order would double the backslash added for the quote.
                            injectScript("loginReplay.js", "replay('" + tempArray.toString().replace("\\", "\\\\").replace("'", "\\'") + "')");
                            autoFillLayout.setVisibility(View.VISIBLE);
                            Log.d("GenericLoginActivity", "Replaying login");
                            // Clearing the manual flag lets a later success close the activity
                            // automatically.
                            manuallyInitiated = false;
                            replaying = true;

                            // delayed retry
                            delayedReplay(webView.getUrl(), tempArray.toString());
                        } else {
                            Log.d("GenericLoginActivity", "Replaying login failed, null data");
                        }
                    } else {
                        manuallyInitiated = false;
                        testForCaptivePortal();
                    }
                } catch (JSONException e) {
                    // Malformed saved data, or an index outside the arrays, ends in the
                    // manual-login snackbar.
                    autoFillLayout.setVisibility(View.GONE);
                    Util.snackBar("Auto login failed, please try manually", this, null);
                    Log.d("GenericLoginActivity", "Replay failed");
                    e.printStackTrace();
                }
            }

            if (!replaying) {
                injectScript("genericCaptive.js", "genericCaptive(" + args + ")");
                injectScript("loginRecorder.js", "startRecording(" + args + ")");
                Log.d("GenericLoginActivity", "Started recorder");
            }
        }
    }

    /**
     * Injects the replay again 3 s later, but only if the WebView is still on the same URL, so
     * navigating away cancels the retry.
     */
    private void delayedReplay(final String currentUrl, final String currentJson) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView.getUrl().equals(currentUrl)) {
                    injectScript("loginReplay.js", "replay('" + currentJson.replace("\\", "\\\\").replace("'", "\\'") + "')");
                    autoFillLayout.setVisibility(View.VISIBLE);
                    Log.d("GenericLoginActivity", "Delayed replaying login");
                }
            }
        }, 3000);
    }

    /**
     * Picks the first page: the hotspot's redirect URL from App.hotSpotMap, also copied into an
     * existing saved login; else the saved login's redirect URL; else the probe URL.
     */
    private Runnable delayedUrlOpener = new Runnable() {
        @Override
        public void run() {

            HotSpot hotspot = App.hotSpotMap.get(ssid);
            RecordedLoginItem recordedLoginItem = recordedLoginDB.getSavedLogin(ssid);

            if (null != hotspot && hotspot.getRedirectUrl() != null) {
                webView.loadUrl(hotspot.getRedirectUrl());
                if (null != recordedLoginItem) recordedLoginDB.setRedirectUrl(ssid, hotspot.getRedirectUrl());
            } else if (null != recordedLoginItem && recordedLoginItem.getRedirectUrl() != null) {
                webView.loadUrl(recordedLoginDB.getSavedLogin(ssid).getRedirectUrl());
            } else {
                webView.loadUrl(mURL.toString());
            }
        }
    };

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_MASK_ACTION:
                    String url = addressBar.getText().toString().trim();

                    if (url.length() > 0) {
                        if (!url.startsWith("http")) {
                            url = "http://" + url;
                        }
                        webView.loadUrl(url);
                    } else {
                        Util.toast("Please enter a valid URL", mContext);
                    }

                    // For these actions the keyboard is always hidden and the event consumed,
                    // whether or not a URL was loaded.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
                    addressBar.clearFocus();
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        if (addressBar != null && addressBar.hasFocus()) {
            addressBar.clearFocus();
        } else if (!manuallyInitiated && webView.canGoBack()) {
            webView.goBack();
            currentPageCount--;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the latest input and the query-free URL of the page it came from; both are read when
     * the next page starts.
     */
    public void userInputRecorded(JSONObject jsonObject) {
        currentPageUrl = getUrlWithoutParameters();
        currentPageLoginJson = jsonObject;
    }

    /**
     * Collects the object's values that are JSON objects, skipping others, sorts them with
     * LoginJsonComparator and puts them at this page's index. The full arrays are then saved to
     * the database and Firebase, and a null object stores nothing.
     */
    private void storeUserLogin(int currentPageCount, JSONObject jsonObject) {
        if (jsonObject != null) {
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject value = jsonObject.getJSONObject(key);
                    jsonValues.add(value);
                } catch (JSONException ignored) {
                }
            }
            LoginJsonComparator comparator = new LoginJsonComparator() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    return super.compare(lhs, rhs);
                }
            };
            Collections.sort(jsonValues, comparator);

            JSONArray sortedJsonArray = new JSONArray();
            for (JSONObject jsonObj : jsonValues) {
                sortedJsonArray.put(jsonObj);
            }

            try {
                // for url analysis
                if (currentPageUrl != null) {
                    // put at an index past the end pads with nulls: storing page 2 into an empty
                    // array gives [null, null, value].
                    loginUrlJson.put(currentPageCount, currentPageUrl);
                }
                loginJson.put(currentPageCount, sortedJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            recordedLoginDB.addData(ssid, loginJson, loginUrlJson);
            FirebaseHelper.saveRecordedLogin(ssid, loginJson.toString(), loginUrlJson.toString());
        }
    }

    private void showLoginRememberBottomSheet(final int currentPageCount, final JSONObject jsonObject) {

        // Returning early leaves bottomSheetDisplayed false, so the offer can come back on a later
        // page.
        if (paused) { // Do not open bottom sheet if activity is paused
            return;
        }
        View sheetView = getLayoutInflater().inflate(R.layout.generic_login_remember_bottom_sheet, null);
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        final View remember = sheetView.findViewById(R.id.remember);
        final View dismiss = sheetView.findViewById(R.id.not_now);
        remember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing remember stores this page at once and makes later page starts store
                // theirs.
                recordForNetwork = true;
                storeUserLogin(currentPageCount, jsonObject);
                sheetDialog.dismiss();
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetDialog.dismiss();
            }
        });

        // Marked shown before display so a following page start cannot open a second sheet.
        bottomSheetDisplayed = true;
        sheetDialog.setContentView(sheetView);
        sheetDialog.show();
    }

    @Override
    public void finish() {
        // Closes the database on every finish path; jQueryLoaded guards its own lookup against
        // IllegalStateException.
        recordedLoginDB.closeDB();
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_generic_login, menu);
        return true;
    }

    private String getUrlWithoutParameters() {
        String url = webView.getUrl();
        if (url.contains("?")) {
            url = url.substring(0, url.lastIndexOf("?"));
        }
        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback exists only on API 21 and above, so it is unregistered only when it was
        // registered.
        if (mNetworkCallback != null)
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
}
