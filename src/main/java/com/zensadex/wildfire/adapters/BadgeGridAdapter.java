package com.zensadex.wildfire.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.BadgeItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows badges in a grid of at least eight cells. Cells past the real badges hold the string
 * "null" and render empty.
 */
public class BadgeGridAdapter extends RecyclerView.Adapter<BadgeGridAdapter.ViewHolder> {
    public Context mContext;
    HashMap<String, BadgeItem> badges;
    private List<String> mDataSet = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)

    public BadgeGridAdapter(Context context, ArrayList<String> badgeList) {
        mContext = context;
        // mDataSet is the caller's list itself, so the padding below also changes the caller's
        // list.
        mDataSet = badgeList;
        badges = BadgeItem.getBadges();
        //fill up with dummy elements
        int dummies = 8 - badgeList.size();
        // Pads the list up to eight entries. For example, 3 badges get 5 placeholders, and 8 or
        // more badges get none.
        for (int i=0;i<dummies;i++){
            badgeList.add("null");
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.badge_item, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String badgeName = mDataSet.get(position);
        BadgeItem badgeItem = badges.get(badgeName);
        // A recycled holder may still show an earlier badge, so placeholders clear the image
        // explicitly. badgeItem is only dereferenced for real entries.
        if (mDataSet.get(position).equals("null")) {
            holder.badgeItem.setImageDrawable(null);
        } else {
            Picasso.with(mContext)
                    .load(badgeItem.getImage())
                    .into(holder.badgeItem);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView badgeItem;

        public ViewHolder(View v) {
            super(v);
            badgeItem = (ImageView) v.findViewById(R.id.badge_image);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The context given to the constructor must be a MainActivity, or this cast throws.
            MainActivity mainActivity = (MainActivity) mContext;
            mainActivity.showBadgeDetails(mDataSet.get(getLayoutPosition()));
        }
    }

}
