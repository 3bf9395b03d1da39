/*
 * Performs a WANI captive-portal login on the current WiFi network, started through startLogin and
 * run in onHandleIntent. It probes the network for a redirect and builds an RSA-encrypted, Base64
 * token holding app, user, device MAC and TOTP data. It appends that token as the waniapptoken
 * parameter to the portal URL and sends one HTTP request. handleResponse maps the status code to
 * success or failure, and notifyResult posts the outcome to the static listener on the main thread
 * and sends an analytics event with the collected log. A non-null static listener marks an action
 * as in progress, so a second start is refused until the result has been delivered or the service
 * is destroyed.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.WaniListener;
import com.zensadex.wifire.models.CaptiveConfig;
import com.zensadex.wifire.models.NetworkResponse;
import com.zensadex.wifire.util.CryptoUtil;
import com.zensadex.wifire.util.WiFireUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaniService extends WiFireBaseService {
    public WaniService() {
        super("WaniService");
    }

    /**
     * A non-null value means an action is in progress. It is set in startAction and cleared by the
     * runnable posted in notifyResult or by onDestroy.
     */
    static WaniListener listener;
    static WaniListener.WaniAction action;

    public static void startLogin(Context context, String cpUrl, WaniListener listener) {
        action = WaniListener.WaniAction.LOGIN;
        startAction(context, "WANI login", listener, cpUrl);
    }

    /**
     * The action string becomes the intent action that onHandleIntent compares with "WANI login".
     * While another action is in progress, the new listener gets onFailure with the current action
     * and no intent is sent.
     */
    private static void startAction(Context context, String action, WaniListener listener, String cpUrl) {
        if (WaniService.listener != null) {
            if (listener != null) {
                listener.onFailure(new WiFireException("Another WANI action is already in progress"), WaniService.action);
            }
            return;
        }
        WaniService.listener = listener;
        Intent intent = new Intent(context, WaniService.class);
        intent.setAction(action);
        intent.putExtra("cpUrl", cpUrl);
        context.startService(intent);
    }

    /**
     * Both builders are recreated for each intent and collected into the analytics event sent by
     * notifyResult.
     */
    private StringBuilder log;
    private StringBuilder errorLog;

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Context context = getApplicationContext();
        String ssid = WifiConnector.getCurrentSsid(context);

        log = new StringBuilder();
        errorLog = new StringBuilder();
        log.append("\nWiFi network = ").append(ssid);

        AnalyticsEvent event = new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("WANI login attempt"))
                .setSsid(ssid);
        new Analytics.AnalyticsEventBuilder(context).setCategory("Captive auto-login")
                .setAction("WANI login attempt")
                .setLabel(ssid)
                .setEvent(event).send();

        if (intent != null) {
            // On Lollipop and later, AutoLoginManager.switchToWifi runs before the probe and the
            // login request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                log.append("\nSwitching to WiFi network");
                AutoLoginManager.switchToWifi(getApplicationContext());
            }

            final String action = intent.getAction();
            if (action != null && "WANI login".equals(action)) {
                String overridenCpUrl = intent.getStringExtra("cpUrl");
                WiFiStateService.ProbeResult probeResult = WiFiStateService.probeNetwork(context);
                // Without a redirect the network is not treated as a captive portal and the login
                // fails with WANI_INVALID_NETWORK.
                if (probeResult.getRedirectUrl() != null) {
                    // A null payload means encryption failed, which ends in WANI_TOKEN_FAILED.
                    String encryptedPayload = buildEncryptedPayload();
                    if (encryptedPayload != null) {
                        String waniappToken = "WANI_APP_PROVIDER_ID|" + encryptedPayload;
                        String baseUrl;
                        // The portal URL is chosen in this order: the cpUrl passed to startLogin,
                        // then the portal URL configured for this network, then the probe's
                        // redirect URL.
                        if (overridenCpUrl != null) {
                            baseUrl = overridenCpUrl;
                        } else {
                            String redirectUrl = probeResult.getRedirectUrl();

                            // Prefer the portal url configured for this network, if there is one
                            CaptiveConfig captiveConfig = AutoLoginManager.getCaptiveConfig(probeResult.getSsid(), redirectUrl);
                            if (captiveConfig != null && captiveConfig.getCpUrl() != null) {
                                baseUrl = captiveConfig.getCpUrl();
                            } else {
                                baseUrl = redirectUrl;
                            }
                        }

                        Uri url = null;
                        try {
                            url = Uri.parse(baseUrl);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        // A parse failure leaves url null and ends the attempt with
                        // WANI_INVALID_CP_URL.
                        if (url == null) {
                            reportFailure(new WiFireException("Invalid cpUrl", ErrorCodes.WANI_INVALID_CP_URL));
                            errorLog.append("\nInvalid url");
                            return;
                        }

                        boolean hasQuery = url.getQuery() != null;
                        if (hasQuery) {
                            baseUrl += "&waniapptoken=" + Uri.encode(waniappToken);
                        } else {
                            baseUrl += "?waniapptoken=" + Uri.encode(waniappToken);
                        }
                        log.append("\ncpURL = ").append(baseUrl);

                        // Send the request and handle the response
                        NetworkResponse networkResponse = WiFireUtils.sendHttpRequest(
                                baseUrl,
                                "WiFire-WANI-Client/1.0",
                                null,
                                null,
                                false,
                                null,
                                true
                        );

                        log.append("\nStatus code = ").append(networkResponse.getStatusCode());

                        // The network already has internet
                        if (networkResponse.getStatusCode() == 204) {
                            reportFailure(new WiFireException("Network already has internet access", ErrorCodes.CAPTIVE_LOGIN_ERROR_HAS_INTERNET_ACCESS));
                            errorLog.append("\nAlready has internet");
                            return;
                        }

                        // Every status other than 204 is interpreted by handleResponse.
                        handleResponse(networkResponse);
                    } else {
                        reportFailure(new WiFireException("Request failed", ErrorCodes.WANI_TOKEN_FAILED));
                        errorLog.append("\nNo token");
                    }
                } else {
                    reportFailure(new WiFireException("Invalid captive portal", ErrorCodes.WANI_INVALID_NETWORK));
                    errorLog.append("\nInvalid captive network");
                }
            }
        }
    }

    /**
     * Formats the hardware address of the interface named wlan0 as upper-case hex pairs joined by
     * colons, for example bytes 0A 1B 2C 3D 4E 5F give "0A:1B:2C:3D:4E:5F". It returns null if
     * there is no such interface or listing fails.
     */
    private static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints negative bytes as their unsigned value, so 0xFF is printed
                        // as "FF".
                        mac.append(String.format("%02X:", b));
                    }

                    if (mac.length() > 0) {
                        // Drops the colon left after the last byte.
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the JSON payload, encrypts it and returns it Base64-encoded without line breaks, or
     * null when encryption fails. A JSONException only leaves the fields set so far in the
     * payload.
     */
    private String buildEncryptedPayload() {

        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Get the prerequisite data
        String version = "1.0";
        // If the package info cannot be read, appVer falls back to "1.0".
        if (info != null) {
            version = info.versionName;
        }
        String macAddress = getMacAddress();
        JSONArray devices = new JSONArray();
        if (macAddress != null) {
            // Colons are stripped, so "0A:1B:2C:3D:4E:5F" is sent as "0A1B2C3D4E5F". Without a MAC
            // address the devices array stays empty.
            devices.put(macAddress.replaceAll(":", ""));
        }

        // Build the json object to be encrypted
        JSONObject payload = new JSONObject();
        try {
            // ver is always "1.0" and does not depend on the app version sent in appVer.
            payload.put("ver", "1.0");
            payload.put("timestamp", currentTimestamp());
            payload.put("username", UserSession.getStoredUid(context));
            payload.put("appId", getPackageName());
            payload.put("appVer", version);
            payload.put("totp", generateTotp(System.currentTimeMillis()));
            JSONObject customerData = new JSONObject();
            customerData.put("devices", devices);
            payload.put("custData", customerData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Encrypt the json object
        byte[] encrypted = encryptWithRsa(payload.toString());
        return encrypted == null ? null : Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Encrypts with the public key from the cert.pem asset using RSA with PKCS#1 v1.5 padding,
     * processing the UTF-8 bytes in 200-byte chunks and concatenating the ciphertext blocks. Any
     * of the caught exceptions makes it return null.
     */
    private byte[] encryptWithRsa(String text) {
        try {
            X509Certificate certificate = X509Certificate.getInstance(getAssets().open("cert.pem"));
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();

            byte[] bytesToEncrypt = text.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] paddedBytes;
            int size = bytesToEncrypt.length;
            int CHUNK_SIZE = 200;
            byte[] encryptedChunk;
            // PKCS#1 v1.5 accepts at most the key size in bytes minus 11 per block, so 200-byte
            // chunks need a key of at least 211 bytes. A 450-byte payload becomes chunks of 200,
            // 200 and 50 bytes and yields three ciphertext blocks of the key size each.
            for (int i = 0; i < size; i += CHUNK_SIZE) {
                if (i + CHUNK_SIZE < size) {
                    paddedBytes = Arrays.copyOfRange(bytesToEncrypt, i, i + CHUNK_SIZE);
                } else {
                    paddedBytes = Arrays.copyOfRange(bytesToEncrypt, i, size);
                }
                // The cipher can be reused after doFinal, so every chunk is encrypted
                // independently with the same key.
                encryptedChunk = cipher.doFinal(paddedBytes);
                bos.write(encryptedChunk);
            }
            return bos.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypts the stored secret with WiFireStore.decryptionKey and derives the TOTP for the given
     * time. If decryption throws, the secret stays null and is still passed to TotpGenerator.
     */
    private String generateTotp(long timestamp) {

        String netKey = "6edd3d0f1d222f38eee7de98a70ed6a76256d6c96a8cfbafdb4c61d9b68f3cf8203938e87430eeec5cdcf38d0541e95cac5e08ca5083b808cca8fc411cec21bc";
        String totpSecret = null;
        try {
            totpSecret = CryptoUtil.decryptWithKey(netKey, WiFireStore.decryptionKey).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return TotpGenerator.generateTotp(timestamp, totpSecret);
    }

    /**
     * Formats the current time as a 14-digit yyyyMMddHHmmss string in GMT, so the value does not
     * depend on the device time zone.
     */
    public String currentTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date());
    }

    private void handleResponse(final NetworkResponse response) {
        String paymentUrl = null;
        if (response != null) {
            final int statusCode = response.getStatusCode();
            if (response.getHeaderFields() != null) {
                log.append("\nHEADERS----");
                // Every response header is written to the log, with multiple values joined by ",
                // ".
                for (Map.Entry<String, List<String>> entry : response.getHeaderFields().entrySet()) {
                    log.append("\n").append(entry.getKey()).append(" = ");
                    StringBuilder sb = new StringBuilder();
                    for (String line : entry.getValue()) {
                        sb.append(line).append(", ");
                    }
                    log.append(sb.toString());
                }
                log.append("\n-----HEADERS\n");
            }
            switch (statusCode) {
                // Any 200 counts as success, even if the body is missing or not JSON; paymentUrl
                // is only set when the body parses as JSON and has that key.
                case 200:
                    // If there is a response, append it to the log
                    if (response.getResponseBody() != null) {
                        String responseBody = null;
                        try {
                            responseBody = response.getResponseBody();
                            JSONObject responseJson = new JSONObject(responseBody);
                            log.append("\n Response = ").append(responseBody);
                            if (responseJson.has("paymentUrl")) {
                                paymentUrl = responseJson.getString("paymentUrl");
                            }
                        } catch (Exception e) {
                            log.append("\n Error parsing response = ").append(e.getMessage());
                        }
                    } else {
                        log.append("\n No response");
                    }
                    notifyResult(null, paymentUrl);
                    break;
                case 400:
                    reportFailure(new WiFireException("Incorrect Data", statusCode));
                    break;
                case 500:
                    reportFailure(new WiFireException("WANI Server Error", statusCode));
                    break;
                // Any other status, including redirects, becomes a failure whose error code is the
                // HTTP status.
                default:
                    reportFailure(new WiFireException("Unexpected response", statusCode));
                    break;
            }
        } else {
            reportFailure(new WiFireException("Null response", ErrorCodes.WANI_NULL_RESPONSE));
        }
    }

    private void reportFailure(final WiFireException error) {
        notifyResult(error, null);
    }

    /**
     * The status string picks both the analytics event and its action name. The listener callback
     * runs on the main looper and afterwards clears listener and action, so a new startLogin is
     * accepted only after that runnable has run.
     */
    private void notifyResult(final WiFireException error, final String paymentUrl) {
        final String[] status = {error == null ? "WANI login success" : "WANI login failure"};
        if (listener != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        listener.onSuccess(WaniService.action, paymentUrl);
                    } else {
                        errorLog.append(error.getMessage());
                        listener.onFailure(error, WaniService.action);
                    }
                    WaniService.listener = null;
                    WaniService.action = null;
                }
            });
        }
        // Analytics is sent whether or not a listener is registered, and it includes the SSID, the
        // request log and the error log.
        AnalyticsEvent event = new AnalyticsEvent(getApplicationContext(), AnalyticsEvent.eventMap.get(status[0] ))
                .setSsid(WifiConnector.getCurrentSsid(getApplicationContext()))
                .setLog(log.toString())
                .setError(errorLog.toString());
        new Analytics.AnalyticsEventBuilder(getApplicationContext()).setCategory("Captive auto-login")
                .setAction(status[0])
                .setLabel(WifiConnector.getCurrentSsid(getApplicationContext()))
                .setEvent(event).send();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the in-progress state and WiFiStateService.running when the service is torn down.
        action = null;
        listener = null;
        WiFiStateService.running = false;
    }
}
