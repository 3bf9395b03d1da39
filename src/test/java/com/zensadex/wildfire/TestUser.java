package com.zensadex.wildfire;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.GoogleAuthProvider;
import com.zensadex.wifire.WiFire;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** A logged-in user, as MainActivity's login gate reads one, and a connected Wi-Fi. */
public final class TestUser {

    public static final String PHONE = "9876543210";

    private TestUser() {
    }

    public static void logIn() {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is kept between tests: give it this test's application, as App.onCreate gives it the first one
        ReflectionHelpers.setStaticField(WiFire.class, "instance", null);
        WiFire.initialise(app, app.getString(R.string.wifire_sdk_key));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("uid", "phone:" + PHONE)
                .putString("phone_number", PHONE).putString("country_code", "+91").putString("first_name", "Asha").commit();
        App.mAuth.signInWithCredential(GoogleAuthProvider.getCredential("token", null));
    }

    public static void connectToWiFi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(network, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wm).setConnectionInfo(info);
    }

    /** True when a shown view under root has this text (snackbars included). */
    public static boolean shows(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }
}
