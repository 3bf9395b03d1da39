/*
 * Runs one WiFi connection attempt at a time and reports how it ended. connectWithScanResult
 * resets the per-attempt state and works out the security type from a scan result. It then sends
 * an attempt event and either hands enterprise networks without a cached password to UserSession
 * or calls startConnection. startConnection adds or reuses a WifiConfiguration, enables it, and
 * posts connectionChecker on a Handler every 2 seconds until success or reportFailure, both of
 * which end in resetState. All state is static (cached WifiManager, target networkId and ssid,
 * counters, handler, log buffer), so a new attempt overwrites the previous one.
 */
package com.zensadex.wifire;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.net.ConnectivityManagerCompat;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.DeviceUtils;
import com.zensadex.wifire.util.ConnectionErrors;
import com.zensadex.wifire.util.ScanResultLevelComparator;
import com.zensadex.wifire.util.WiFireUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiConnector {

  /**
   * Filled lazily by getWifiManager from the application context of the first caller, then reused
   * for the life of the process.
   */
  private static WifiManager wifiManager;
  /**
   * Target of the current attempt: -1 means none or the add failed, -2 means no hotspot or no
   * configuration could be built, and values above -1 are system network ids.
   */
  private static int networkId = -1;
  /**
   * Unquoted SSID of the current attempt, used as the analytics label and the scan-result key;
   * resetState does not clear it.
   */
  private static String ssid = null;
  /**
   * Counts checker runs spent disconnected; the limit of 30 at one run per 2 seconds bounds
   * retrying to about a minute.
   */
  private static int reconnectAttempts = 0;
  // total time of auto-connection
  private static int elapsedSeconds = 0;
  /**
   * startConnection replaces this for each attempt, and resetState removes pending checker
   * callbacks from it.
   */
  private static Handler reconnectHandler;
  /**
   * Step-by-step trace of the attempt, restarted by connectWithScanResult and attached to the
   * success and failure events.
   */
  private static StringBuilder log = new StringBuilder();
  /**
   * Polls every 2 seconds after startConnection; when connected to the target it reports success,
   * when connected elsewhere it reports failure, and otherwise it reschedules itself until a limit
   * ends the attempt.
   */
  private static final Runnable connectionChecker = new Runnable() {
    @Override
    public void run() {
      final String logPrefix;
      WifiManager wifiManager = getWifiManager(WiFire.getContext());

      // Any WiFi connection passes here; the SSID comparison below decides whether it is the
      // requested network.
      if (isConnectedToWifi(WiFire.getContext())) {
        String currentSsid;

        if (wifiManager.getConnectionInfo() != null) {
          currentSsid = stripQuotes(wifiManager.getConnectionInfo().getSSID());
        } else {
          currentSsid = null;
        }

        logPrefix = "System switched to a more stable network";

        // Connected to some WiFi network; only the requested SSID counts as success.
        if (ssid != null && networkId > -1 && currentSsid != null && ssid.equals(currentSsid)) {
          log.append("\nConnected");
          if (WiFire.connectionListener != null) {
            WiFire.connectionListener.onSuccess();
          }

          // Stays null when the target SSID is not in the cached scan results.
          String securityMedium = null;
          if (WiFireStore.scanResults.containsKey(ssid)) {
            securityMedium = getSecurityType(WiFireStore.scanResults.get(ssid));
          }

          new Analytics.AnalyticsEventBuilder(WiFire.getContext())
              .setCategory("Engagement")
              .setAction("ENG: WiFire connection success")
              .setLabel(ssid)
              .setEvent(new AnalyticsEvent(WiFire.getContext(), AnalyticsEvent.eventMap.get("ENG: WiFire connection success"))
                      .setSsid(ssid)
                      .setWifiSecurityType(securityMedium)
                      .setLog(log.toString())
              )
              .send();
          // Removes pending checks and drops the listener, so onSuccess fires only once per
          // attempt.
          resetState(true);
        } else {
          // A negative networkId means no configuration was ever added, so the system disable
          // reason is replaced below.
          String reason = getDisableReasonMessage(WiFire.getContext(), networkId);
          int reasonCode = getDisableReason(WiFire.getContext(), networkId);
          if (networkId < 0) {
            reason = "Failed to save WiFi configuration";
            reasonCode = ErrorCodes.WIFI_FAILED_TO_SAVE_CONFIG;
          } else {
            log.append("\n" + logPrefix);
          }
          reportFailure(reason, reasonCode);
        }
      } else {  // Not connected

        // This method is called by a Runnable which runs every 2 seconds. So, the total time of
        // connection so far, is 2 * number of calls of this method.
        elapsedSeconds += 2;

        // Rechecked on each run, so switching WiFi off ends the attempt at the next poll.
        boolean wifiEnabled = WiFireHelper.isWiFiOn(WiFire.getContext());
        // We'll keep trying to connect for one minute, then we give up.
        if (wifiEnabled && reconnectAttempts < 30 && networkId > -1) {

          // Only try to reconnect every 10 seconds
          if (elapsedSeconds % 10 == 0) {
            // Only runs where elapsedSeconds is a multiple of 10 re-enable the network, e.g. runs
            // at 2, 4, 6 and 8 seconds wait and the run at 10 retries.
            wifiManager.enableNetwork(networkId, true);
            log.append("\n").append(networkId).append(" ");
            log.append("Reconnecting at ").append(elapsedSeconds).append(" secs");
          }

          // Calling Handler.postDelayed() here also makes the method call itself every 2 seconds
          if (reconnectHandler == null) {
            // Covers a null handler so the loop can still reschedule itself.
            reconnectHandler = new Handler();
          }
          // Without this repost the checker would run only once.
          reconnectHandler.postDelayed(this, 2 * 1000);
          // After 30 increments the next disconnected run takes the failure branch.
          reconnectAttempts += 1;
        } else {
          int reasonCode;
          String reason;
          // Tested before the general negative case because -2 is also below zero.
          if (networkId == -2) {
            reasonCode = ErrorCodes.WIFI_DISABLED_LOW_SIGNAL;
            reason = "Signal too weak";
          } else if (networkId < 0) {
            reasonCode = ErrorCodes.WIFI_FAILED_TO_SAVE_CONFIG;
            reason = "Failed to save WiFi configuration";
          } else if (!wifiEnabled) {
            reasonCode = ErrorCodes.WIFI_DISABLED_BY_USER;
            reason = ConnectionErrors.ERROR_MESSAGES.get(reasonCode);
          } else {
            reason = getDisableReasonMessage(WiFire.getContext(), networkId);
            reasonCode = getDisableReason(WiFire.getContext(), networkId);
          }
          reportFailure(reason, reasonCode);
        }
      }
    }
  };

  /**
   * Returns -1 when findConfigBySsid finds no usable configuration.
   */
  static int findNetworkId(String ssid, Context context) {
    int networkId = -1;
    WifiConfiguration conf = findConfigBySsid(context, ssid);
    if (conf != null) {
      networkId = conf.networkId;
    }
    return networkId;
  }

  // Look up the security medium for a WifiConfiguration in the scan results by its SSID.
  static String getSecurityTypeOfConfig(WifiConfiguration conf) {
    // conf.SSID may carry quotes; findScanResultBySsid strips them from both sides before
    // comparing.
    return getSecurityTypeOfSsid(conf.SSID);
  }

  /**
   * Returns null when the SSID was not scanned, whereas getSecurityType returns "open" for a null
   * result.
   */
  static String getSecurityTypeOfSsid(String ssid) {
    ScanResult scanResult = findScanResultBySsid(ssid);
    if (scanResult != null) {
      return getSecurityType(scanResult);
    }
    return null;
  }

  /**
   * Order decides the label, e.g. "[WPA2-EAP-CCMP]" gives "EAP" and "[WPA-PSK][WPA2-PSK]" gives
   * "WPA2"; a null result or capabilities string gives "open".
   */
  static String getSecurityType(ScanResult result) {
    String securityMedium = "open";
    if (result != null && result.capabilities != null) {
      String cap = result.capabilities;
      if (cap.contains("EAP")) {
        securityMedium = "EAP";
      } else if (cap.contains("WPA2")) {
        securityMedium = "WPA2";
      } else if (cap.contains("WPA")) {
        securityMedium = "WPA";
      } else if (cap.contains("WEP")) {     // Only bother if it wasn't anything else
        securityMedium = "WEP";
      }
    }
    return securityMedium;
  }

  public static List<ScanResult> sortScanResults(List<ScanResult> mScanResults) {
    // Sorts the given list in place and returns the same list.
    Collections.sort(mScanResults, new ScanResultLevelComparator());
    return mScanResults;
  }

  /**
   * Builds a record at the device's best known location, falling back to 0.0, 0.0, and stores both
   * the coordinate list and a geohash of the same point.
   */
  static WiFiNetwork createHotspotRecord(ScanResult result, Context context) {
    WiFiNetwork hotspot = new WiFiNetwork();
    hotspot.setSsid(result.SSID);
    Location tempLoc = WiFireUtils.getBestLocation(context);
    ArrayList<Double> locations = new ArrayList<Double>();
    if (tempLoc != null) {
      locations.add(0, tempLoc.getLatitude());
      locations.add(1, tempLoc.getLongitude());
    } else {
      locations.add(0.0);
      locations.add(0.0);
    }
    hotspot.setL(locations);

    // Every non-open type, EAP included, is recorded as "psk".
    if (getSecurityType(result).equals("open")) {
      hotspot.setType("open");
      hotspot.setPassword(null);
    } else {
      hotspot.setType("psk");
    }
    GeoLocation loc = null;
    if (tempLoc != null) {
      loc = new GeoLocation(tempLoc.getLatitude(), tempLoc.getLongitude());
    } else {
      loc = new GeoLocation(0.0, 0.0);
    }
    hotspot.setG(new GeoHash(loc).getGeoHashString());
    return hotspot;
  }

  @TargetApi(Build.VERSION_CODES.N)
  private static Object getNetworkSelectionStatus(WifiConfiguration config)
          throws Exception {
    // Calls getNetworkSelectionStatus through reflection and returns null for a null config.
    if (config == null) {
      return null;
    }
    Method method = config.getClass().
            getMethod("getNetworkSelectionStatus");
    return method.invoke(config);
  }

  /*
   * This retrieves disable reason for specified network.
   */
  private static int getDisableReason(Context context, int networkId) {
    // May be null for an unknown id; the reflective access below then throws and ends up as reason
    // 100.
    WifiConfiguration conf = findConfigById(context, networkId);
    int reason;
    try {
      // From API 24 the reason is read from a private field of the selection-status object;
      // earlier releases expose a public disableReason field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Object netSelStatus = getNetworkSelectionStatus(conf);
        Field mNetworkSelectionDisableReason = netSelStatus.getClass().getDeclaredField("mNetworkSelectionDisableReason");
        mNetworkSelectionDisableReason.setAccessible(true);
        reason = (int) mNetworkSelectionDisableReason.get(netSelStatus);
      } else {
        reason = (int) conf.getClass().getField("disableReason").get(conf);
        // Reason 5 on a network with a weak signal is reported as reason 11
        if (reason == 5) {
          // With a level of -90 dBm reason 5 becomes 11; at -80 dBm it stays 5.
          String ssid = stripQuotes(conf.SSID);
          if (WiFireStore.scanResults != null
                  && WiFireStore.scanResults.containsKey(ssid)
                  && WiFireStore.scanResults.get(ssid).level < -85) {
            reason = 11;
          }
        }
      }
    } catch (Exception ex) {
      // Any reflection failure or missing configuration lands here and is mapped like any other
      // raw reason.
      WiFireLogger.error(ex.getMessage());
      reason = 100;
    }
    return ConnectionErrors.mapErrorCode(reason);
  }

  private static String getDisableReasonMessage(Context context, int networkId) {
    String reason;
    // The checker calls both this and getDisableReason, so the lookup runs twice per report.
    int reasonCode = getDisableReason(context, networkId);
    // Codes without a message fall back to "Failed to connect".
    if (ConnectionErrors.ERROR_MESSAGES.containsKey(reasonCode)) {
      reason = ConnectionErrors.ERROR_MESSAGES.get(reasonCode);
    } else {
      reason = "Failed to connect";
    }
    return reason;
  }

  static String stripQuotes(String ssid) {
    // Removes every double quote, not only the outer pair, so "\"Cafe\"" becomes Cafe; null passes
    // through.
    if (ssid != null && ssid.contains("\"")) {
      ssid = ssid.replaceAll("\"", "");
    }
    return ssid;
  }

  public static boolean isConnectedToWifi(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getActiveNetworkInfo();
    boolean isconnected = false;
    // From API 21 every network is checked, so WiFi counts as connected even when it is not the
    // active network; older releases only check the active one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Network[] networks = connManager.getAllNetworks();
      if (networks != null && networks.length > 0) {
        for (Network network : networks) {
          try {
            NetworkInfo networkInfo = connManager
                    .getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected()) {
              isconnected = true;
            }
          } catch (NullPointerException e) {
            // The exception is caught per network, so one failed lookup does not stop the loop.
            e.printStackTrace();
          }
        }
      }
    } else {
      if (mWifi != null && mWifi.isConnected()
              && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
        isconnected = true;
      }
    }
    return isconnected;
  }

  /**
   * Checks if credentials are found for the given identity and password.
   *
   * @param idsId the identity
   * @param password the password, may be null
   * @return `true` if credentials were found, `false` otherwise
   */
  static boolean hasValidCredentials(@NonNull String idsId, @Nullable String password) {
    // True when AutoLoginManager returns any credentials object.
    return AutoLoginManager.getCredentials(idsId, password) != null;
  }

  // This returns the network ID of the known or added network. It returns -2 if
  // there is no hotspot or no configuration could be created.
  private static int addAndEnableNetwork(WiFiNetwork hotspot, Context context) {
    int netId = -1;
    if (hotspot == null) {
      log.append("\nHotspot null ;-(");
      netId = -2;
    } else {
      // WiFi is switched on if needed, and the code continues without waiting for it to finish.
      WifiManager manager = getWifiManager(context);
      if (!manager.isWifiEnabled()) {
        log.append("\nWiFi was disabled, enabling");
        manager.setWifiEnabled(true);
      } else {
        log.append("\nWiFi was enabled already");
      }
      if (isConnectedToWifi(context)) {
        String connectedTo = getCurrentSsid(context);
        log.append("\nWiFi was connected, disconnecting");
        if (connectedTo != null) {
          log.append(" - ").append(connectedTo);
        }
        // Dropping the current network leaves enableNetwork below free to move to the hotspot.
        manager.disconnect();
      } else {
        log.append("\nWiFi was not connected");
      }
      String plaintextPassword = null;
      if (hotspot.getPassword() != null) {
        // Only a stored password is decrypted; open networks keep null, so no key is set on a
        // cloned configuration.
        plaintextPassword = hotspot.fetchPlaintextPassword();
        log.append("\nDecrypted password");
      } else {
        log.append("\nNo password, open network");
      }

      netId = findNetworkId(hotspot.getSsid(), context);
      log.append("\nNetwork id ").append(String.valueOf(netId));

      // Below API 23 an existing configuration is removed and added again
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && canModifyNetworks(context) && netId > -1) {
        // netId is reset to -1 after removal so a fresh configuration is added below.
        log.append("\nDeleting existing network");
        removeNetwork(netId, context);
        netId = -1;
      }

      if (netId < 0) {
        log.append("\nUnknown network");
        // Copies a system configuration with matching key management, preferring one with the same
        // SSID.
        WifiConfiguration conf = cloneSystemConfig(context, hotspot.getSsid());
        log.append("\nTrying clone");
        if (conf != null) {
          // WifiConfiguration expects the SSID wrapped in double quotes.
          conf.SSID = String.format("\"%s\"", hotspot.getSsid());
          // When reusing a System configuration, only the key is updated
          if (plaintextPassword != null) {
            conf.preSharedKey = "\"".concat(plaintextPassword).concat("\"");
          }
          log.append("\nclone succeeded");
          // Cleared so the copy does not carry the source configuration's id into addNetwork.
          conf.networkId = -1;
          conf.priority = 1;
        } else {
          conf = hotspot.createWiFiConfiguration(context, plaintextPassword);
          log.append("\nclone failed, created new config");
        }
        if (conf == null) {
          log.append("\nconfig is null, wtf");
          // The checker's disconnected branch reports -2 as a weak signal.
          return -2;
        }
        // addNetwork returns -1 on failure, which the checker reports as a failure to save the
        // configuration.
        netId = manager.addNetwork(conf);
        log.append("\nAdded network, netID is ").append(String.valueOf(netId));
      } else {
        log.append("\nKnown network");
      }
      // Passing true asks the system to disable the other configured networks for this connection.
      manager.enableNetwork(netId, true);
      log.append("\nTrying to connect to ").append(String.valueOf(netId));
    }
    return netId;
  }

  // It will always return true on API lower than 23
  private static boolean canModifyNetworks(Context context) {
    // On API 23 and above the decision is left to DeviceUtils.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || DeviceUtils.isNetworkModificationAllowed(context);
  }

  private static boolean removeNetwork(int netId, Context context) {
    WifiManager manager = getWifiManager(context);
    return manager.removeNetwork(netId);
  }

  /**
   * Connects to a hotspot.
   *
   * @param context context
   * @param hotspot info about the hotspot
   */
  static void connectToHotspot(Context context, WiFireHotspot hotspot) {
    // A hotspot missing from the store gives null, which connect reports as a weak-signal failure.
    connect(context, WiFireStore.hotspots.get(hotspot.getSsid()));
  }

  /**
   * Connects to a WiFi network based on a {@link WiFiNetwork} instance.
   *
   * @param context context
   * @param hotspot hotspot to connect to
   */
  static void connect(Context context, WiFiNetwork hotspot) {
    connectWithScanResult(context, hotspot, null);
  }

  static void connectWithScanResult(Context context, WiFiNetwork hotspot, ScanResult scan) {

    // The store is initialised before its maps are read below.
    if (WiFireStore.cacheA == null) {
      WiFireStore.initFirebase(context);
    }

    // Log, networkId and ssid are reset before any early return so a failure report does not carry
    // the previous attempt.
    log = new StringBuilder("Starting connection");
    networkId = -1;
    ssid = null;
    if (hotspot == null) {
      log.append("\nHotspot is null");
      reportFailure("Signal too weak", ErrorCodes.WIFI_DISABLED_LOW_SIGNAL);
      return;
    }


    ssid = hotspot.getSsid();
    // A cached scan result is used only when the caller gave none.
    if (scan == null && WiFireStore.scanResults.containsKey(hotspot.getSsid())) {
      scan = WiFireStore.scanResults.get(hotspot.getSsid());
    }
    // The capability is fetched from the ScanResult object, not the WifiConfiguration.
    String capability = getSecurityType(scan);
    log.append("\nCapability from ScanResult ").append(capability);

    new Analytics.AnalyticsEventBuilder(context)
        .setCategory("Engagement")
        .setAction("ENG : WiFire connection attempt")
        .setLabel(ssid)
        .setEvent(new AnalyticsEvent(WiFire.getContext(), AnalyticsEvent.eventMap.get("ENG : WiFire connection attempt"))
                .setSsid(ssid)
                .setWifiSecurityType(capability)
        )
        .send();

    // Enterprise (802.1x) networks need the user's credentials.
    boolean usingEnterpriseNetwork = false;
    // EAP is detected either from the scan capabilities or from a hotspot type of "eap" in any
    // case.
    if (scan != null && capability.equalsIgnoreCase("EAP")) {
      usingEnterpriseNetwork = true;
    } else if (hotspot.getType() != null && hotspot.getType().equalsIgnoreCase("eap")) {
      usingEnterpriseNetwork = true;
    }

    // Check if we already have the user's credentials stored
    if (usingEnterpriseNetwork && UserSession.getCachedPassword(context) == null) {
      // Returns without adding a network or starting the checker.
      UserSession.fetchEnterprisePassword(context, hotspot);
      return;
    }

    startConnection(hotspot, context);
  }

  static void startConnection(WiFiNetwork hotspot, Context context) {
     // The listener is kept so the checker can still report this attempt.
     resetState(false);    // Keep the connection handlers for now, we'll only clear it after connecting
      // Adding and enabling the network runs synchronously on the calling thread.
      networkId = addAndEnableNetwork(hotspot, context);
      // The no-argument Handler binds to the calling thread's Looper; the first check runs 2
      // seconds later.
      reconnectHandler = new Handler();
      reconnectHandler.postDelayed(connectionChecker, 2 * 1000);
  }

  // Returns the SSID of the connected WiFi network without quotes, or null.
  static String getCurrentSsid(Context context) {
    String result = null;
    if (isConnectedToWifi(context)) {
      WifiInfo info = getWifiManager(context).getConnectionInfo();
      if (info != null) {
        result = info.getSSID();
        if (result != null) {
          // Sometimes the system returns a bogus value here, we don't want it.
          if (result.equals("<unknown ssid>")) {
            result = null;
          }
          else {
            result = stripQuotes(result);
          }
        }
      }
    }

    return result;
  }

  // Check if user is connected to an SSID that we have information about
  static boolean isConnectedToKnownNetwork(Context context) {
    String ssid = getCurrentSsid(context);
    // Needs an exact match between the unquoted SSID and a key in the hotspot store.
    return (ssid != null && WiFireStore.hotspots.containsKey(ssid));
  }

  static void reportFailure(String reason, int errorCode) {

    String securityMedium = null;
    // Uses the static ssid and log of the current attempt; the reason and the log are joined with
    // " ---- ".
    if (WiFireStore.scanResults.containsKey(ssid)) {
      securityMedium = getSecurityType(WiFireStore.scanResults.get(ssid));
    }
    String errorDetails = reason + " ---- " + log.toString();
    new Analytics.AnalyticsEventBuilder(WiFire.getContext())
        .setCategory("Engagement")
        .setAction("ENG: WiFire connection failure")
        .setLabel(ssid)
        .setEvent(new AnalyticsEvent(WiFire.getContext(), AnalyticsEvent.eventMap.get("ENG: WiFire connection failure"))
                .setSsid(ssid)
                .setLog(errorDetails)
                .setWifiSecurityType(securityMedium)
        )
        .send();
    if (WiFire.connectionListener != null) {
      WiFire.connectionListener.onFailure(new WiFireException(reason, errorCode));
    }
    // Clears the listener after onFailure, so each attempt gets at most one failure callback.
    resetState(true);
  }

  private static void resetState(boolean resetConnectionHandler) {
    // ssid and log are left as they are until the next connectWithScanResult.
    networkId = -1;
    elapsedSeconds = 0;
    reconnectAttempts = 0;
    if (reconnectHandler != null) {
      reconnectHandler.removeCallbacks(connectionChecker);
    }
    // We may want to keep the connection listener going
    if (resetConnectionHandler) {
      WiFire.connectionListener = null;
    }
  }

  // This is calculated as all bytes transferred minus mobile bytes
  static long getWifiTrafficBytes() {
    // TrafficStats totals count since device boot, so a period needs two readings.
    return (TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes())
            - (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes());
  }

  private static WifiConfiguration findConfigById(Context context, int netId) {
    WifiConfiguration result = null;
    // The first configuration with the id wins; a null list gives null.
    List<WifiConfiguration> configured = getConfiguredNetworks(context);
    if (configured != null) {
      for (WifiConfiguration wifiConfiguration : configured) {
        if (wifiConfiguration != null && wifiConfiguration.networkId == netId) {
          result = wifiConfiguration;
          break;
        }
      }
    }
    return result;
  }

  private static WifiConfiguration findConfigBySsid(Context context, String ssid) {
    WifiConfiguration result = null;
    List<WifiConfiguration> configured = getConfiguredNetworks(context);
    if (configured != null) {
      // SSIDs are compared without quotes, and the first match stops the search.
      ssid = stripQuotes(ssid);
      for (WifiConfiguration wifiConfiguration : configured) {
        if (wifiConfiguration != null && stripQuotes(wifiConfiguration.SSID).equals(ssid)) {
          result = wifiConfiguration;
          break;
        }
      }
      // From Android 6 on, only configurations created by the system or this app are used.
      if (result != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // getCreatorName returns "" when reflection fails, which matches neither test, so that
        // configuration is dropped.
        String creator = getCreatorName(result);
        if (!(creator.contains("system") || creator.contains(context.getPackageName()))) {
          result = null;
        }
      }
    }
    return result;
  }

  private static List<WifiConfiguration> getConfiguredNetworks(Context context) {
    WifiManager manager = getWifiManager(context);
    return manager.getConfiguredNetworks();
  }

  private static ScanResult findScanResultBySsid(String ssid) {
    ScanResult result = null;

    // Unlike the configuration lookups, this loop does not stop early, so the last scan with the
    // SSID wins.
    List<ScanResult> scanResults = WiFireStore.getScanResults();
    if (scanResults != null) {
      ssid = stripQuotes(ssid);
      for (ScanResult scan : scanResults) {
        if (stripQuotes(scan.SSID).equals(ssid)) {
          result = scan;
        }
      }
    }
    return result;
  }


  /**
   * Checks if the Wi-Fi connection is on a metered network.
   * You might want to differentiate between 3G/4G and Wi-Fi.
   *
   * @param c context
   * @return true if on metered Wi-Fi, false otherwise
   */
  public static boolean isOnMeteredWifi(Context c) {
    // The application context keeps the service lookup from holding an Activity.
    ConnectivityManager connectivityManager =
            (ConnectivityManager) c.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Method isActiveNetworkMetered() returns true if the current active network connection is
    // metered. Note that if there is no connection, then this method returns false.
    return WifiConnector.isConnectedToWifi(c) &&
            ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
  }

  private static WifiConfiguration cloneSystemConfig(Context context, String ssid) {
    WifiConfiguration clone = null;

    // A null type matches no configuration, and scan types "WPA" and "WEP" never equal the OPEN,
    // WPA2 or EAP labels from getKeyManagement.
    String securityType = getSecurityTypeOfSsid(ssid);

    // We fetch all configurations converted to a list
    List<WifiConfiguration> configured = getConfiguredNetworks(context);
    if (configured != null) {
      WifiConfiguration backup = null;
      for (WifiConfiguration wifiConfiguration : configured) {

        String creator = getCreatorName(wifiConfiguration);

        // Below API 23 the creator is always "", so no configuration matches and no clone is made.
        if (getKeyManagement(wifiConfiguration).equalsIgnoreCase(securityType)
                && creator.contains("system")) {
          // A same-SSID match ends the loop; otherwise the first matching system configuration is
          // kept.
          if (stripQuotes(wifiConfiguration.SSID).equals(ssid)) {
            backup = wifiConfiguration;
            break;
          } else if (backup == null) {
            // Use the first matching system configuration by default
            backup = wifiConfiguration;
          }
        }
      }

      if (backup != null) {
        // The copy constructor is used, so the cloned object is returned, not what was passed in.
        Constructor<?>[] constructors;
        try {
          constructors = WifiConfiguration.class.getDeclaredConstructors();
          // Invokes the second declared constructor with backup; any exception leaves clone null,
          // so the caller builds a new configuration instead.
          Constructor<?> copy = constructors[1];
          copy.setAccessible(true);
          clone = (WifiConfiguration) copy.newInstance(backup);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    return clone;
  }

  private static String getKeyManagement(WifiConfiguration wifiConfiguration) {
    String keyMgmt = "OPEN";
    // PSK is labelled "WPA2" to line up with getSecurityType, and it is checked before EAP.
    if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
      keyMgmt = "WPA2";
    } else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
      keyMgmt = "EAP";
    }
    return keyMgmt;
  }

  private static String getCreatorName(WifiConfiguration wifiConfiguration) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        // Reads the public creatorName field through reflection and returns "" below API 23 or on
        // any failure.
        Field creatorField = wifiConfiguration.getClass().getField("creatorName");
        return (String) creatorField.get(wifiConfiguration);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return "";
  }

  // Creates an Enterprise configuration object from the current user's settings.
  @TargetApi(18)
  static WifiEnterpriseConfig createEnterpriseConfig() {

    Context context = WiFire.getContext();

    // Uses TTLS with a GTC inner method, the session username as both the identity and the
    // anonymous identity, and the cached session password.
    WifiEnterpriseConfig conf = new WifiEnterpriseConfig();
    conf.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
    conf.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);

    conf.setIdentity(UserSession.getWifireUsername(context));
    conf.setAnonymousIdentity(UserSession.getWifireUsername(context));

    String password = UserSession.getCachedPassword(context);
    conf.setPassword(password);
    return conf;
  }

  private static WifiManager getWifiManager(Context context) {
    if (wifiManager == null) {
      // The application context is used so the cached service never holds an Activity.
      wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    return wifiManager;
  }

  /**
   * Turns WiFi on.
   *
   * @param context application context
   * @return information if wifi was enabled successfully
   */
  static boolean enableWifi(Context context) {
    WifiManager wifiManager = getWifiManager(context);
    // Returns whether the system accepted the request to turn WiFi on.
    return wifiManager.setWifiEnabled(true);
  }

}
