/*
 * Connects the device to one hotspot through the WiFire SDK and shows progress, success or an
 * error in a cancelable dialog. The factory packs the HotSpot and its SSID into the arguments, and
 * onCreateView restores them, binds the views and starts the connection right away. The scan
 * result is looked up by SSID in App.accessPointMap, and the dialog closes if there is none. On
 * success the hosting MainActivity is refreshed and a tick is shown; on failure an error is shown
 * and an analytics event is sent. SDK setup errors lead to a retry, the app settings screen or a
 * generic error.
 */
package com.zensadex.wildfire.dialogFragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.Util;

public class ConnectToNetworkDialog extends DialogFragment {
    final String TAG = "ConnectToNetwork";
    Context mContext;
    int connectionCheckCount = 0;
    private int currentNetworkId = -1;

    TextView prompt, error;
    ProgressBar progressBar;
    ImageView tick;

    HotSpot hotSpot;
    String ssid;

    /**
     * With an empty argument bundle, hotSpot and ssid are read back as null in onCreateView.
     */
    public static ConnectToNetworkDialog newInstance() {
        ConnectToNetworkDialog fragment = new ConnectToNetworkDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static ConnectToNetworkDialog newInstance(HotSpot hotSpot, String ssid) {
        ConnectToNetworkDialog fragment = new ConnectToNetworkDialog();
        Bundle args = new Bundle();
        args.putParcelable("hotSpot", hotSpot);
        args.putString("ssid", ssid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are restored before initUI because the prompt text is built from ssid.
        hotSpot = getArguments().getParcelable("hotSpot");
        ssid = getArguments().getString("ssid");

        View rootView = inflater.inflate(R.layout.dialog_connect_to_network, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setCancelable(true);
        // mContext must be set before initUI, which reads string resources through it; the success
        // path later casts it to MainActivity.
        mContext = getActivity();

        initUI(rootView);
        connectToNetworkAndCheck();

        return rootView;
    }

    private void initUI(View rootView) {
        prompt = (TextView) rootView.findViewById(R.id.prompt);
        // For an SSID of "MyCafe" the prompt reads the network_connection string, then ": MyCafe".
        String textToDisplay = mContext.getResources().getString(R.string.network_connection) + ": " + ssid;
        prompt.setText(textToDisplay);

        error = (TextView) rootView.findViewById(R.id.connect_to_network_error);
        progressBar = (ProgressBar) rootView.findViewById(R.id.connect_to_network_progress);
        tick = (ImageView) rootView.findViewById(R.id.connect_to_network_tick);
    }

    private void connectToNetworkAndCheck() {
        // The SDK needs the scan result for this SSID, so a network that is not in the map can't
        // be joined.
        final ScanResult result = App.accessPointMap.get(ssid);
        if (result != null) {
            try {
                WiFireMaster.connectToNetwork(mContext, hotSpot, result, new ConnectionListener() {
                    @Override
                    public void onSuccess() {
                        // The listener can fire after the dialog is gone; isAdded skips UI work on
                        // detached views in that case.
                        if (isAdded()) {
                            MainActivity mainActivity = ((MainActivity) mContext);
                            // Calls changeState with the activity's current state so the main
                            // screen redraws for the new connection.
                            mainActivity.changeState(mainActivity.getState());
                            progressBar.setVisibility(View.INVISIBLE);
                            tick.setVisibility(View.VISIBLE);

                            String newText = mContext.getResources().getString(R.string.network_connected) + ": " + ssid;
                            prompt.setText(newText);

                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure(WiFireException e) {
                        if (isAdded()) {
                            // The error text comes from WiFiUtils for the network id this dialog
                            // holds.
                            String message = WiFiUtils.getConnectionError(currentNetworkId);
                            resetUI(message);

                            // The label joins the SSID and its capability text, for example
                            // "MyCafe - " followed by what getWifiCapability returns.
                            AnalyticsHelper.trackEvent("Engagement", "ENG: WiFire connection failure",
                                    ssid + " - " + WiFiUtils.getWifiCapability(ssid));
                        }
                    }
                });
            } catch (WiFireInitException e) {
                e.printStackTrace();
                // USER_NOT_SET is handled by calling Util.setSdkUser and, if that returns true,
                // trying the whole connect again.
                if (e.getErrorCode() == ErrorCodes.USER_NOT_SET) {
                    if (Util.setSdkUser(mContext))
                        connectToNetworkAndCheck();
                    else
                        resetUI("You are not logged into WiFire");
                } else if (e.getErrorCode() == ErrorCodes.WIFI_CHANGE_PERMISSION_DENIED) {
                    // The dialog is closed first, then the system details screen for this app is
                    // opened through a "package:" URI so the user can grant the permission there.
                    dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivity(intent);
                    Toast.makeText(mContext,"Select Permission manager and set \"Change Wi - Fi connectivity\" to Accept",Toast.LENGTH_LONG).show();
                } else resetUI("Something seems to have gone wrong");
            }
        } else dismiss();
    }

    /**
     * Hides the spinner and the prompt and shows the message in their place; the tick is left as
     * it is.
     */
    private void resetUI(String errorMessage) {
        error.setVisibility(View.VISIBLE);
        error.setText(errorMessage);
        progressBar.setVisibility(View.GONE);
        prompt.setVisibility(View.GONE);
    }
}
