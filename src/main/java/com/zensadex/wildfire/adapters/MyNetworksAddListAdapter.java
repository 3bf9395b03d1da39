package com.zensadex.wildfire.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensadex.wildfire.R;

import java.util.List;

/**
 * Rows of scanned networks for the "add my network" list. A tap on a row is sent as the local
 * broadcast "add_my_network_item_clicked" with the row's "position"; the list checks that row.
 */
public class MyNetworksAddListAdapter extends BaseAdapter {
    Context mContext;
    List<ScanResult> scanResults;

    public MyNetworksAddListAdapter(Context context, List<ScanResult> scanResults) {
        mContext = context;
        this.scanResults = scanResults;
    }

    /**
     * Shows a new scan in place of the old one.
     */
    public void setScanResults(List<ScanResult> scanResults) {
        this.scanResults = scanResults;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return scanResults.size();
    }

    @Override
    public ScanResult getItem(int position) {
        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_networks_add_list, parent, false);
        }
        TextView ssid = (TextView) convertView.findViewById(R.id.add_list_ssid);
        ssid.setText(scanResults.get(position).SSID);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("add_my_network_item_clicked");
                intent.putExtra("position", position);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });
        return convertView;
    }
}
