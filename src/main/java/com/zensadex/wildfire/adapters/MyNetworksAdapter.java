/*
 * Lists HotSpot entries for one of two screens, chosen by the type string "my_networks" or
 * "shared_with_me". Each row gets a subtitle derived from the type and the hotspot tag. Row clicks
 * pass the adapter position to the matching fragment on HostActivity.myNetworksScreen. Share-icon
 * clicks are sent as a local broadcast that carries the position.
 */
package com.zensadex.wildfire.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;

import java.util.ArrayList;
import java.util.List;

public class MyNetworksAdapter extends RecyclerView.Adapter<MyNetworksAdapter.ViewHolder> {
    public Context mContext;
    private List<HotSpot> mDataSet = new ArrayList<>();
    /**
     * The type must not be null, because equals is called on it at holder creation and on each
     * bind. A value other than the two known types keeps the default subtitle and leaves the share
     * icon at its layout visibility.
     */
    private String type;

    public MyNetworksAdapter(Context context, ArrayList<HotSpot> myDataSet, String type) {
        mContext = context;
        mDataSet = myDataSet;
        this.type = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_network, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        HotSpot hotSpot = mDataSet.get(position);
        holder.myNetwork.setText(hotSpot.getSsid());

        // This default holds for shared rows. For example, type "shared_with_me" with tag
        // "favourite" gives "Favourite", and any other tag keeps "Shared network".
        String subtitle = "Shared network";

        if (type.equals("shared_with_me"))
            if (hotSpot.getTag() != null && hotSpot.getTag().equals("favourite"))
                subtitle = "Favourite";
        // For my_networks, a null tag gives "My network", tag "public" gives "Public", and any
        // other non-null tag gives "Private".
        if (type.equals("my_networks")) {
            subtitle = "My network";
            if (hotSpot.getTag() != null) {
                if (hotSpot.getTag().equals("public"))
                    subtitle = "Public";
                else
                    subtitle = "Private";
            }
        }

        holder.myNetworkSubtitle.setText(subtitle);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView myNetwork, myNetworkSubtitle;
        public ImageView shareNetwork;

        public ViewHolder(View v) {
            super(v);
            myNetwork = (TextView) v.findViewById(R.id.my_network_name);
            shareNetwork = (ImageView) v.findViewById(R.id.share_my_network);
            myNetworkSubtitle = (TextView) v.findViewById(R.id.my_network_subtext);

            // The share icon is set once per holder, which works because the adapter type never
            // changes after construction.
            if (type.equals("shared_with_me")) {
                shareNetwork.setVisibility(View.GONE);
            } else if (type.equals("my_networks")) {
                shareNetwork.setVisibility(View.VISIBLE);
            }

            v.setOnClickListener(this);
            shareNetwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent shareIntent = new Intent("my_networks_share_click");
                    // getAdapterPosition can be NO_POSITION (-1) if the item was removed, and the
                    // receiver gets that value unchanged.
                    shareIntent.putExtra("position", getAdapterPosition());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(shareIntent);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mContext instanceof HostActivity) {
                HostActivity hostActivity = (HostActivity) mContext;
                // Any type other than my_networks is routed to the shared-network fragment.
                if (type.equals("my_networks"))
                    hostActivity.myNetworksScreen.getMyNetworkFragment().onNetworkClick(getAdapterPosition());
                else
                    hostActivity.myNetworksScreen.getSharedNetwork().onNetworkClick(getAdapterPosition());
            }
        }
    }
}
