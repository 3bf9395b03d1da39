/*
 * Classifies the current Wi-Fi connection by sending an HTTP probe, with four possible results: no
 * Wi-Fi, local only, internet, or captive portal. onHandleIntent picks a path from the "method"
 * extra. probeNetwork makes the request and retries up to three more times when the status is -1.
 * notifyResult broadcasts the state and hands it once to WiFire's network state listener on the
 * main thread. The static running flag is set by a probe and cleared in onDestroy, and launch
 * checks it to skip starting the service. The static retryCount is shared by all probes and is
 * reset at the start of a plain check and in every notifyResult.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zensadex.wifire.cache.MultiHotSpotCache;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.models.NetworkResponse;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.List;
import java.util.Map;

public class WiFiStateService extends WiFireBaseService {

    /**
     * Filled only on the captiveLogin path, either from the intent extra or from a cache lookup by
     * current SSID and best location.
     */
    WiFiNetwork hotspot;
    Handler mainHandler;
    private static int retryCount = 0;
    Context context;
    protected static boolean running = false;
    /**
     * The system property "wildfire.connectivitycheck.url" overrides the base, and "/generate_204"
     * is always appended; a 204 reply is read as working internet.
     */
    static String probeUrl = System.getProperty("wildfire.connectivitycheck.url", "http://connectivity-check.example") + "/generate_204";

    /**
     * launch does nothing when a probe has already set running, or when context is null.
     */
    protected static void launch(Context context) {
        Intent intent = new Intent(context, WiFiStateService.class);
        if (!running && context != null) {
            context.startService(intent);
        }
    }

    public WiFiStateService() {
        super("WifiStateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent produces neither a probe nor a notification.
            return;
        }

        context = this;
        ProbeResult result = null;
        String method = intent.getStringExtra("method");
        // The listener callback in notifyResult is posted here, so it runs on the main thread.
        mainHandler = new Handler(getApplicationContext().getMainLooper());

        if (!WifiConnector.isConnectedToWifi(context)) {
            // result stays null on this path, so the status switch below is skipped.
            notifyResult(WiFiState.NO_WIFI, null);
        } else if (method == null) {
            // A plain state check starts with a fresh retry budget; any method value other than
            // null or "captiveLogin" produces no probe and no notification.
            retryCount = 0;
            result = probeNetwork(getApplicationContext());
        } else if (method.equals("captiveLogin")) {
            hotspot = intent.getParcelableExtra("hotspot");
            if (hotspot == null) {
                String ssid = WifiConnector.getCurrentSsid(getApplicationContext());
                if (ssid != null) {
                    hotspot = MultiHotSpotCache.getInstance(context)
                            .getHotspot(ssid, WiFireUtils.getBestLocation(context));
                }
            }
            result = probeNetwork(getApplicationContext());
        }

        if (result != null) {
            // Example mapping: -1 (still failing after retries) gives WIFI_LOCAL; 204 gives
            // WIFI_INTERNET and starts a session; any other code, such as 200 or 302, gives
            // WIFI_CAPTIVE_PORTAL and carries the redirect.
            switch (result.getStatusCode()) {
                case -1:
                    notifyResult(WiFiState.WIFI_LOCAL, null);
                    break;
                case 204:
                    notifyResult(WiFiState.WIFI_INTERNET, null);
                    SessionTracker.sessionStarted(context);
                    break;
                default:
                    notifyResult(WiFiState.WIFI_CAPTIVE_PORTAL, result);
            }
        }

    }

    static ProbeResult probeNetwork(Context context) {
        // running is set here rather than in launch, so launch's guard only applies once a probe
        // has actually begun.
        running = true;

        String ssid = WifiConnector.getCurrentSsid(context);
        String url = probeUrl;
        if (ssid != null) {
            String loginUrl = AutoLoginManager.getLoginUrl(ssid, null);
            // The login URL applies to this probe only; an SSID without its own URL gets the
            // default check.
            if (loginUrl != null) {
                // Used for this probe only; an SSID without its own URL gets the default check.
                url = loginUrl;
            }
        }

        AutoLoginManager.prepareLogin(context);

        ProbeResult result;
        NetworkResponse response = WiFireUtils.sendHttpRequest(url, null, null);
        Map<String, List<String>> headerFields = response.getHeaderFields();
        String location = null;
        // Only the first Location value is kept; without the header the redirect stays null.
        if (headerFields != null && headerFields.containsKey("Location")) {
            location = headerFields.get("Location").get(0);
        }

        result = new ProbeResult()
                .setRedirectUrl(location)
                .setStatusCode(response.getStatusCode())
                .setSsid(ssid);

        switch (response.getStatusCode()) {
            case -1:
                // Example: four -1 replies in a row raise retryCount 0 to 3 through three nested
                // calls, so four requests are made in total and the innermost result is returned.
                if (retryCount < 3) {
                    retryCount += 1;
                    result = probeNetwork(context);
                }
                break;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag here lets the next launch start the service again.
        running = false;
    }

    /**
     * Resets the shared retry budget, then delivers the state both as a broadcast and to the
     * registered listener.
     */
    private synchronized void notifyResult(final WiFiState networkState, final ProbeResult result) {
        retryCount = 0;
        WiFireReceiver.broadcastWiFiState(getApplicationContext(), networkState, result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when it was queued, and it is
                // cleared after one call, so each registration gets exactly one answer.
                if (WiFire.networkStateListener != null) {
                    WiFire.networkStateListener.onResult(networkState);
                    WiFire.networkStateListener = null;
                }
            }
        });
    }

    /**
     * Holds the status code, the Location redirect and the SSID of one probe; each setter returns
     * this so a result can be built in one chain.
     */
    static class ProbeResult {

        private String redirectUrl;
        private int statusCode;
        private String ssid;

        String getRedirectUrl() {
            return redirectUrl;
        }

        ProbeResult setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        int getStatusCode() {
            return statusCode;
        }

        ProbeResult setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public String getSsid() {
            return ssid;
        }

        ProbeResult setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }
    }

}
