/*
 * Shows saved login records as an SSID plus a shortened URL. The stored URL is a JSON array
 * string: the first element is taken, leftover backslashes are stripped, and the URI path is cut
 * out. Each row's delete button calls HostActivity.savedLoginViewer.deleteItem with the row's
 * current position.
 */
package com.zensadex.wildfire.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.RecordedLoginItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SavedUserLoginAdapter extends RecyclerView.Adapter<SavedUserLoginAdapter.ViewHolder> {
    public Context mContext;
    private List<RecordedLoginItem> mDataSet = new ArrayList<>();

    public SavedUserLoginAdapter(Context context, ArrayList<RecordedLoginItem> myDataSet) {
        mContext = context;
        mDataSet = myDataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.saved_login_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SavedUserLoginAdapter.ViewHolder holder, int position) {
        RecordedLoginItem recordedLoginItem = mDataSet.get(position);
        String url = recordedLoginItem.getUrl();
        // If JSON parsing fails, the raw stored string is shown unchanged. If URI parsing fails,
        // the unescaped first element is shown with its path kept.
        try {
            url = new JSONArray(url).getString(0);
            // Backslashes still left after JSON parsing are removed before the string goes to the
            // URI parser.
            if (url.contains("\\"))
                url = url.replace("\\", "");

            try {
                URI uri = new URI(url);
                // Only the path, which starts at the first slash after the host, is cut out.
                int pathStart = url.indexOf(uri.getRawPath(), url.indexOf("//") + 2);
                url = url.substring(0, pathStart) + url.substring(pathStart + uri.getRawPath().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.ssid.setText(recordedLoginItem.getSsid());
        holder.url.setText(url);

        // The listener is reattached on each bind and reads holder.getAdapterPosition at click
        // time, so it stays correct after earlier rows are deleted.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext instanceof HostActivity) {
                    HostActivity hostActivity = (HostActivity) mContext;
                    hostActivity.savedLoginViewer.deleteItem(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ssid, url;
        ImageView delete;

        public ViewHolder(View v) {
            super(v);
            ssid = (TextView) v.findViewById(R.id.recorded_ssid);
            url = (TextView) v.findViewById(R.id.recorded_url);
            delete = (ImageView) v.findViewById(R.id.recorded_delete);
        }
    }
}
