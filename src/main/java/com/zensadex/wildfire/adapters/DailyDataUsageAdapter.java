package com.zensadex.wildfire.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.DailyDataUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one row per day with the date, Wi-Fi usage and mobile usage.
 */
public class DailyDataUsageAdapter extends RecyclerView.Adapter<DailyDataUsageAdapter.ViewHolder> {
    public Context mContext;
    private List<DailyDataUsage> mDataSet = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)

    public DailyDataUsageAdapter(Context context, ArrayList<DailyDataUsage> dataUsage) {
        mContext = context;
        // Keeps the caller's list itself, so later changes to that list show once the caller
        // notifies the adapter.
        mDataSet = dataUsage;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_daily_data_usage, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        DailyDataUsage dataUsageItem = mDataSet.get(position);

        // Every field is rewritten on bind, so no text survives from the row a recycled holder
        // showed before.
        holder.date.setText(dataUsageItem.getDate());
        holder.wifi.setText(dataUsageItem.getWifiUsage());
        holder.mobile.setText(dataUsageItem.getMobileUsage());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding a recycled row only sets text.
         */
        public TextView date, mobile, wifi;

        public ViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.usage_date);
            mobile = (TextView) v.findViewById(R.id.usage_mobile);
            wifi = (TextView) v.findViewById(R.id.usage_wifi);
        }
    }

}
