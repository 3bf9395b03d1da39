/*
 * Lists raw ScanResult entries, showing the SSID, a lock indicator for networks that are not open,
 * a four-step signal icon and a divider. Inside UnverifiedActivity or HostActivity, extraInfo
 * marks the row whose SSID matches App.currentNetwork. In UnverifiedActivity a click shows or
 * hides the scanner fragment's connection popup, depending on whether the row is the current
 * network. In HostActivity a click opens the add-network dialog. Failed lookups end in a snackbar.
 */
package com.zensadex.wildfire.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.UnverifiedActivity;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class WiFiApAdapter extends RecyclerView.Adapter<WiFiApAdapter.ViewHolder> {
    public Context mContext;
    /**
     * The constructor replaces this with the caller's list reference.
     */
    private List<ScanResult> mDataSet = new ArrayList<>();

    public WiFiApAdapter(List<ScanResult> myDataSet, Context context) {
        mDataSet = myDataSet;
        mContext = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_list_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ScanResult scanResult = mDataSet.get(position);
        holder.ssid.setText(scanResult.SSID);

        // extraInfo is updated only for these two hosts, and shown only for the current network.
        if (mContext instanceof UnverifiedActivity || mContext instanceof HostActivity) {
            if (App.currentNetwork != null) {
                // The current network's SSID passes through Util.formatSsidText before it is
                // compared with the scan SSID, and only an exact match shows extraInfo.
                if (scanResult.SSID.equals(Util.formatSsidText(App.currentNetwork.getSSID())))
                    holder.extraInfo.setVisibility(View.VISIBLE);
                else
                    holder.extraInfo.setVisibility(View.GONE);
            } else
                holder.extraInfo.setVisibility(View.GONE);
        }

        // The last row's divider becomes INVISIBLE rather than GONE, so the row keeps the same
        // height as the others.
        if (position < mDataSet.size() - 1)
            holder.divider.setVisibility(View.VISIBLE);
        else
            holder.divider.setVisibility(View.INVISIBLE);

        String wifiCapabilities = WiFiUtils.getWifiCapability(scanResult);

        // Only the capability "open" hides the lock; INVISIBLE keeps its space so the icons stay
        // aligned.
        if (wifiCapabilities.equals("open"))
            holder.secureIndicator.setVisibility(View.INVISIBLE);
        else
            holder.secureIndicator.setVisibility(View.VISIBLE);

        // calculateSignalLevel maps the dBm level onto 0 to 3 when asked for 4 levels. Each level
        // picks the icon with one more bar, so level 0 shows one bar and level 3 shows four.
        int level = WifiManager.calculateSignalLevel(scanResult.level, 4);
        switch (level) {
            case 0:
                holder.icon.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_48dp);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_48dp);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_48dp);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_48dp);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

// Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView ssid;
        public ImageView icon, secureIndicator;
        public TextView extraInfo;
        View divider;

        public ViewHolder(View v) {
            super(v);
            ssid = (TextView) v.findViewById(R.id.wifi_ssid);
            extraInfo = (TextView) v.findViewById(R.id.wifi_extra);
            icon = (ImageView) v.findViewById(R.id.wifi_icon);
            secureIndicator = (ImageView) v.findViewById(R.id.secure_indicator);
            divider = v.findViewById(R.id.divider);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A position past the end, such as after the list shrinks, is treated as a lost
            // connection.
            if (getLayoutPosition() < mDataSet.size()) {
                ScanResult scanResult = mDataSet.get(getLayoutPosition());
                if (scanResult != null) {
                    if (mContext instanceof UnverifiedActivity) {
                        if (App.currentNetwork == null) {
                            showConnectionPopup(scanResult);
                        } else {
                            // Tapping the row of the current network hides the popup, and tapping
                            // any other row shows it.
                            if (!scanResult.SSID.equals(Util.formatSsidText(App.currentNetwork.getSSID()))) {
                                showConnectionPopup(scanResult);
                            } else {
                                hideConnectionPopup();
                            }
                        }
                    } else if (mContext instanceof HostActivity) {
                        HostActivity hostActivity = (HostActivity) mContext;
                        // If the selection fragment is absent, a generic error snackbar is shown.
                        // The cast requires the context to be an Activity.
                        if (hostActivity.addNetworkSelectionFragment != null) {
                            hostActivity.addNetworkSelectionFragment.addNetworkDialog(scanResult);
                        } else {
                            Util.snackBar(mContext.getString(R.string.something_went_wrong), (Activity) mContext, null);
                        }
                    }
                } else {
                    connectionLostSnackBar((Activity) mContext);
                }
            } else {
                connectionLostSnackBar((Activity) mContext);
            }
        }
    }

    /**
     * A shared snackbar for every failed click or lookup.
     */
    private void connectionLostSnackBar(Activity activity) {
        Util.snackBar("Connection to network lost", activity, null);
    }

    /**
     * Show a dialog for connecting to a wifi
     */
    private void showConnectionPopup(ScanResult result) {
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;
            connectionLostSnackBar(mainActivity);
        } else if (mContext instanceof UnverifiedActivity) {
            UnverifiedActivity unverifiedActivity = (UnverifiedActivity) mContext;
            // A missing scanner fragment or a null result falls back to the lost-connection
            // snackbar.
            if (unverifiedActivity.wiFiScannerFragment != null && result != null) {
                unverifiedActivity.wiFiScannerFragment.showConnectionPopup(result);
            } else {
                connectionLostSnackBar(unverifiedActivity);
            }
        }
    }

    private void hideConnectionPopup() {
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;
            connectionLostSnackBar(mainActivity);
        } else if (mContext instanceof UnverifiedActivity) {
            UnverifiedActivity unverifiedActivity = (UnverifiedActivity) mContext;
            // Without the scanner fragment there is no popup to hide, so the snackbar is shown.
            if (unverifiedActivity.wiFiScannerFragment != null) {
                unverifiedActivity.wiFiScannerFragment.hideConnectionPopup();
            } else {
                connectionLostSnackBar(unverifiedActivity);
            }
        }
    }
}
