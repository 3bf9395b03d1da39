/*
 * Lets the user pick one nearby Wi-Fi access point from the list that
 * App.getAvailableAccessPoints() returns, then hands the chosen ScanResult to the hosting
 * activity. Row taps arrive as local broadcasts that carry a position. clickReceiver checks that
 * row and enables the next button, which reads scanResults at the checked position. The receiver
 * is registered from onAttach until onDetach. Refresh reloads the list, clears the check and
 * disables next again.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.adapters.MyNetworksAddListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddMyNetworkListDialog extends DialogFragment {

    final static String TAG = AddMyNetworkListDialog.class.getSimpleName();
    Context mContext;

    ListView networkList;
    MyNetworksAddListAdapter adapter;
    ImageView refresh;
    TextView cancel, next;
    /**
     * Holds the same list that is given to the adapter, so a checked row position in networkList
     * indexes the matching ScanResult here; refresh replaces both together.
     */
    List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Read from the arguments in onCreateView; it only changes which MainActivity method the next
     * button calls.
     */
    boolean publicHotspot;

    /**
     * Stores the flag in the fragment's arguments Bundle, so onCreateView can read it back even
     * after the system recreates the fragment.
     */
    public static AddMyNetworkListDialog newInstance(boolean publicHotspot) {
        AddMyNetworkListDialog f = new AddMyNetworkListDialog();
        Bundle args = new Bundle();
        args.putBoolean("publicHotspot", publicHotspot);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_my_network_list, container, false);
        // Requesting the no-title feature before the inflated view becomes the dialog's content
        // drops the default title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        publicHotspot = getArguments().getBoolean("publicHotspot", false);
        mContext = getActivity();
        initUI(rootView);
        return rootView;
    }

    private void initUI(View rootView) {
        refresh = (ImageView) rootView.findViewById(R.id.refresh_my_network);
        cancel = (TextView) rootView.findViewById(R.id.cancel_button);
        next = (TextView) rootView.findViewById(R.id.ok_button);
        networkList = (ListView) rootView.findViewById(R.id.network_list);

        scanResults = App.getAvailableAccessPoints();
        adapter = new MyNetworksAddListAdapter(mContext, scanResults);
        networkList.setAdapter(adapter);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked position is set by clickReceiver from the broadcast's position
                // extra.
                ScanResult scanResult = scanResults.get(networkList.getCheckedItemPosition());
                dismiss();
                // Routing depends on the attached activity: MainActivity gets the hotspot dialog
                // or the my-network dialog depending on publicHotspot, HostActivity always gets
                // addMyNetworkDialog whatever the flag, and any other activity gets nothing beyond
                // the dismiss.
                if (mContext instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) mContext;
                    if (publicHotspot) {
                        mainActivity.addHotspotDialog(scanResult, true);
                    } else {
                        mainActivity.addMyNetworkDialog(scanResult);
                    }
                } else if (mContext instanceof HostActivity) {
                    HostActivity hostActivity = (HostActivity) mContext;
                    hostActivity.addMyNetworkDialog(scanResult);
                }
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old check is cleared first because positions refer to the old list; when
                // nothing is checked, getCheckedItemPosition gives -1 and this step is skipped.
                if (networkList.getCheckedItemPosition() > -1) {
                    networkList.setItemChecked(networkList.getCheckedItemPosition(), false);
                }
                scanResults = App.getAvailableAccessPoints();
                adapter.setScanResults(scanResults);
                next.setEnabled(false);
            }
        });
    }

    /**
     * Registered in onAttach, before onCreateView builds networkList, so a broadcast can arrive
     * while the views are still null; that case, and a missing or negative position, are ignored.
     */
    BroadcastReceiver clickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position", -1);
            if (position > -1) {
                if (networkList != null) {
                    networkList.setItemChecked(position, true);
                    next.setEnabled(true);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // The action string must match the one broadcast for a row click; onDetach unregisters
        // this same receiver instance.
        localBroadcastManager.registerReceiver(clickReceiver, new IntentFilter("add_my_network_item_clicked"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(clickReceiver);
    }
}
