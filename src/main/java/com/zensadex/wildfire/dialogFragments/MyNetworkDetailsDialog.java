/*
 * Shows the details of one saved network in a dialog and lets the user connect to it or delete it.
 * newInstance packs the hotspot and its metadata into the fragment arguments, and onCreateView
 * reads them back before it wires the connect, close and delete buttons. The details text says
 * "Favourite network" when the hotspot's tag is favourite. For shared networks it may later be
 * replaced by the sharer's display name, fetched once from the Firebase users node. The delete
 * path branches first on the type argument and then on the hotspot tag. It removes the entry from
 * Firebase through FirebaseHelper and locally through MyNetworksDB, then asks the HostActivity
 * screen to refresh, so the dialog must be hosted by a HostActivity.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.utils.WiFiManager;

import java.util.Map;

/**
 * Dialog displaying the details of one of the user's networks.
 *
 */

public class MyNetworkDetailsDialog extends DialogFragment {
    /**
     * These fields are filled from the arguments in onCreateView, and the click listeners read
     * them later.
     */
    TextView detailsText, closeButton;
    String ssid, password, sharedBy, hotspotKey, type;
    HotSpot hotSpot;
    /**
     * Stays -1 until onCreateView reads "position" from the arguments; for shared networks it is
     * the row in the shared list, mapped through sharedIndices on delete.
     */
    int position = -1;
    ImageView deleteNetwork;
    Context mContext;

    /**
     * Stores everything in the arguments Bundle so the values survive fragment recreation. The
     * keys must match those read in onCreateView, and hotSpot must be non-null because its getters
     * are called here. ssid, password and owner are stored as separate strings and also inside the
     * parcelled hotspot.
     */
    public static MyNetworkDetailsDialog newInstance(HotSpot hotSpot, String hotSpotKey, String networkType, int position) {
        MyNetworkDetailsDialog myNetworkDetailsDialog = new MyNetworkDetailsDialog();
        Bundle args = new Bundle();

        args.putString("ssid", hotSpot.getSsid());
        args.putString("password", hotSpot.getPassword());
        args.putString("sharedBy", hotSpot.getOwner());
        args.putString("hotspotKey", hotSpotKey);
        args.putString("type", networkType);
        args.putParcelable("hotspot", hotSpot);
        args.putInt("position", position);
        myNetworkDetailsDialog.setArguments(args);

        return myNetworkDetailsDialog;
    }

    /**
     * Adds the dialog with a plain transaction and swallows IllegalStateException, such as the one
     * commit throws after the host has saved its state. In that case the dialog is simply not
     * shown and the app does not crash.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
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
        View rootView = inflater.inflate(R.layout.dialog_my_network_details, container, false);

        // getArguments is only non-null when the dialog was built through newInstance.
        ssid = getArguments().getString("ssid");
        password = getArguments().getString("password");
        sharedBy = getArguments().getString("sharedBy");
        hotspotKey = getArguments().getString("hotspotKey");
        hotSpot = getArguments().getParcelable("hotspot");
        type = getArguments().getString("type");
        position = getArguments().getInt("position");

        /*Accessing away from fragment-context*/
        mContext = getActivity();

        detailsText = (TextView) rootView.findViewById(R.id.my_network_details);
        closeButton = (TextView) rootView.findViewById(R.id.close_button);
        TextView title = (TextView) rootView.findViewById(R.id.my_network_title);
        deleteNetwork = (ImageView) rootView.findViewById(R.id.delete_network);

        title.setText(ssid);

        TextView connect = (TextView) rootView.findViewById(R.id.connect_button);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connecting is only attempted when the SSID is a key of App.accessPointMap.
                // Otherwise the button is disabled, and nothing here re-enables it while this
                // dialog is open.
                if (!App.accessPointMap.containsKey(ssid)) {
                    Util.toast("Network out of range", getContext());
                    connect.setEnabled(false);

                } else {
                    WiFiManager.addWiFiNetworkV2(hotSpot);
                    Util.toast("Connecting to " + ssid, getContext());
                    dismiss();
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        DatabaseReference userRef = App.wildFireBase.child("users");
        // Set before the shared-by lookup, so for a shared favourite the text can later be
        // overwritten with the sharer's name.
        if (hotSpot.getTag()!=null && hotSpot.getTag().equals("favourite")) {
            detailsText.setText("Favourite network");
        }

        // sharedBy is used as the child key under users. The lookup runs once, and the text
        // changes only if that user node has a displayName child.
        if (sharedBy != null && type.equals("shared_with_me")) {
            userRef.child(sharedBy).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.hasChild("displayName")) {
                        // The user node's value is read as a Map, and displayName is cast to
                        // String.
                        String name = (String) ((Map) snapshot.getValue()).get("displayName");
                        Log.d("details", name);
                        detailsText.setText("Shared by: " + name);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("Network details", databaseError.getMessage());
                }
            });
        }

        deleteNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new helper is created on each delete click and closed at the end of this
                // handler.
                final MyNetworksDB myNetworksDB = new MyNetworksDB(getContext());

                // The type argument picks the branch. Any other type does nothing except close the
                // helper, and the dialog stays open.
                if (type.equals("my_networks")) {

                    // A my_networks hotspot with a null tag deletes nothing, but the dialog is
                    // still dismissed below.
                    if(hotSpot.getTag()!=null) {


                        // An owned network is removed by key from Firebase and then from the local
                        // DB, and the host's list is refreshed so it no longer shows the network.
                        if (hotSpot.getTag().equals("myNetwork")) {
                            FirebaseHelper.deleteMyNetwork(hotspotKey);
                            final HostActivity hostActivity = (HostActivity) mContext;
                            myNetworksDB.deleteMyNetwork(hotspotKey);
                            hostActivity.myNetworksScreen.getMyNetworkFragment().refreshMyNetworkScreen();
                            Util.toast("Removed " + ssid + " from my networks", mContext);

                        } else if (hotSpot.getTag().equals("public")) {

                            // A public hotspot is looked up locally by SSID. The private or public
                            // choice is only offered when it is known and has a password.
                            HotSpot hotSpotToDelete = Util.getHotSpotIfKnown(getContext(), MyNetworkDetailsDialog.this.hotSpot.getSsid());

                            if (hotSpotToDelete != null && hotSpotToDelete.getPassword() != null) {
                                /*Password is known: offer a private or a public deletion*/
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                View dialogLayout = inflater.inflate(R.layout.alert_dialog_delete_network, null);
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
                                builderSingle.setView(dialogLayout);

                                final TextView deletePrivate = (TextView) dialogLayout.findViewById(R.id.private_delete);
                                final TextView deletePublic = (TextView) dialogLayout.findViewById(R.id.public_delete);

                                builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                // The alert is built before the two option listeners so that each
                                // listener can dismiss it.
                                final AlertDialog alert = builderSingle.create();
                                deletePrivate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        FirebaseHelper.deleteAddedHotspot(hotspotKey, false);
                                        final HostActivity hostActivity = (HostActivity) mContext;
                                        myNetworksDB.deleteMyNetwork(hotspotKey);
                                        hostActivity.myNetworksScreen.getMyNetworkFragment().refreshMyNetworkScreen();
                                        Util.toast("Removed " + ssid + " from my networks", mContext);
                                        alert.dismiss();

                                    }
                                });

                                deletePublic.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        FirebaseHelper.deleteAddedHotspot(hotspotKey, true);
                                        final HostActivity hostActivity = (HostActivity) mContext;
                                        myNetworksDB.deleteMyNetwork(hotspotKey);
                                        hostActivity.myNetworksScreen.getMyNetworkFragment().refreshMyNetworkScreen();
                                        Util.toast("Removed " + ssid + " from my networks", mContext);
                                        alert.dismiss();
                                    }
                                });

                                // This call returns immediately, so the dismiss below closes the
                                // details dialog while the choice dialog stays up. Its handlers
                                // use the mContext captured in onCreateView, not getActivity.
                                alert.show();

                            } else {
                                // Without a known hotspot or password there is no choice dialog, and the same steps
                                // as the private removal run at once.
                                FirebaseHelper.deleteAddedHotspot(hotspotKey, false);
                                final HostActivity hostActivity = (HostActivity) mContext;
                                myNetworksDB.deleteMyNetwork(hotspotKey);
                                hostActivity.myNetworksScreen.getMyNetworkFragment().refreshMyNetworkScreen();
                                Util.toast("Removed " + ssid + " from my networks", mContext);
                            }

                        }
                    }

                    // Runs on every my_networks path, including right after the choice alert is
                    // shown.
                    dismiss();


                } else if (type.equals("shared_with_me")) {

                    HostActivity hostActivity = (HostActivity) getActivity();
                    // Maps the list position to a DB index. For example, if sharedIndices holds 0,
                    // 3, 5, position 2 deletes row index 5.
                    int index = hostActivity.myNetworksScreen.getSharedNetwork().sharedIndices.get(position);
                    if (hotSpot.getTag() != null) {

                        // Only favourite and sharedWithMe tags remove anything from Firebase. The
                        // local row is deleted at 235 whatever the tag is.
                        if (hotSpot.getTag().equals("favourite"))
                            FirebaseHelper.deleteFavourite(hotspotKey);
                        else if (hotSpot.getTag().equals("sharedWithMe"))
                            FirebaseHelper.deleteSharedWithMe(hotspotKey);
                    }
                    myNetworksDB.deleteFavouriteNetwork(index);
                    hostActivity.myNetworksScreen.getSharedNetwork().refreshSharedNetworkScreen();
                    dismiss();
                }

                myNetworksDB.close();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
