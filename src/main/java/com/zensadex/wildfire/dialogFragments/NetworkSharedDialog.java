/*
 * Shows a dialog about a Wi-Fi network shared with the user, using five values that newInstance
 * packs into the argument bundle and onCreateView reads back. If the share is not expired and a
 * sharer key is present, a one-shot Firebase read of that user's record under "users" fills the
 * title with the sharer's first name and loads their profile picture. Otherwise the title is built
 * from the SSID and the picture is hidden. An expired share uses the expired title and subtitle
 * texts and labels the close button OK. onDetach removes the stored listener from the same user
 * node.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.views.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class NetworkSharedDialog extends DialogFragment {

    /**
     * Filled from the argument bundle in onCreateView; sharedBy is also the child key used to find
     * the sharer under users.
     */
    String ssid, password, sharedBy, hotspotKey;
    boolean isExpired;
    /**
     * Set only when the share is live and sharedBy is non-null, so onDetach can use null to skip
     * removal.
     */
    ValueEventListener shareNetworkEventListener;
    /**
     * Resolved when the fragment is constructed, from the app-wide database root.
     */
    final DatabaseReference userRef = App.wildFireBase.child("users");
    TextView title, subtitle, closeButton;
    ImageView sharerImage;

    /**
     * Values go into a Bundle rather than constructor fields so the framework can rebuild the
     * fragment with the same values after recreation.
     */
    public static NetworkSharedDialog newInstance(String hotSpotKey, String ssid, String password, String sharedBy, boolean isExpired) {
        NetworkSharedDialog networkSharedDialog = new NetworkSharedDialog();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("password", password);
        args.putString("sharedBy", sharedBy);
        args.putString("hotspotKey", hotSpotKey);
        args.putBoolean("isExpired", isExpired);
        networkSharedDialog.setArguments(args);
        return networkSharedDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commit() throws IllegalStateException once the manager's state is saved; catching it
        // means the dialog is just not shown instead of crashing the caller.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_shared_network, container, false);

        // Assumes the fragment came from newInstance, since a fragment built any other way has no
        // arguments and fails here.
        ssid = getArguments().getString("ssid");
        password = getArguments().getString("password");
        sharedBy = getArguments().getString("sharedBy");
        hotspotKey = getArguments().getString("hotspotKey");
        isExpired = getArguments().getBoolean("isExpired");

        TextView networkName = (TextView) rootView.findViewById(R.id.network_name);
        title = (TextView) rootView.findViewById(R.id.share_network_title);
        subtitle = (TextView) rootView.findViewById(R.id.share_network_description);
        closeButton = (TextView) rootView.findViewById(R.id.close_button);
        sharerImage = (ImageView) rootView.findViewById(R.id.sharer_image);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        String subtitleText;
        // Three outcomes: live with a sharer (the title arrives later from the read), live without
        // a sharer, or expired. subtitleText is assigned on both outer branches.
        if (!isExpired) {
            subtitleText = String.format(getString(R.string.shared_network_subtitle), ssid);
            if (sharedBy != null) {
                shareNetworkEventListener = new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The read can finish after the dialog is gone, and getString and
                        // getContext need an attached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        // A missing user node gives a null map, but both hasChild checks then
                        // fail, so val is never dereferenced.
                        Map<String, Object> val = (Map<String, Object>) snapshot.getValue();
                        if (snapshot.hasChild("displayName")) {
                            String name = (String) val.get("displayName");
                            try {
                                // Keeps the first space-separated word, so a two-word display name
                                // shows only its first word. A null name throws here and is
                                // caught, leaving the value unsplit.
                                name = name.split(" ")[0];
                            } catch (Exception e) {
                                e.getMessage();
                            }
                            String titleText = String.format(getString(R.string.shared_network_title), name);
                            title.setText(titleText);
                        }

                        if (snapshot.hasChild("profileImageURL")) {
                            String url = (String) val.get("profileImageURL");
                            if (url != null) {
                                // Loads the image sized to the ImageView, centre-cropped, then
                                // made circular by CircleTransform.
                                Picasso.with(getContext())
                                        .load(url).transform(new CircleTransform()).fit().centerCrop()
                                        .into(sharerImage);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("Network sharing", databaseError.getMessage());
                    }
                };
                // A single-value read calls back once with the current data and does not keep
                // listening.
                userRef.child(sharedBy).addListenerForSingleValueEvent(shareNetworkEventListener);

            } else {
                // With no sharer there is no user to look up, so the SSID stands in for the name.
                title.setText(String.format(getString(R.string.shared_network_title_no_sharedby), ssid));
                sharerImage.setVisibility(View.GONE);
            }
        } else {
            title.setText(String.format(getString(R.string.shared_network_title_expired), ssid));
            sharerImage.setVisibility(View.GONE);
            subtitleText = String.format(getString(R.string.shared_network_subtitle_expired), ssid);
            // Platform OK string, so the button reads as an acknowledgement of the expired share.
            closeButton.setText(android.R.string.ok);
        }
        subtitle.setText(subtitleText);
        networkName.setText(ssid);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Null when no read was started. Whenever it is set, sharedBy is non-null, so
        // child(sharedBy) always receives a key.
        if (shareNetworkEventListener != null) {
            userRef.child(sharedBy).removeEventListener(shareNetworkEventListener);
        }
    }
}
