/*
 * Lists saved Wi-Fi hotspots from MyNetworksDB in a RecyclerView, in one of two modes set by the
 * "type" argument: the user's own networks or networks shared with them. hotSpots and hotSpotKeys
 * are filled together, so adapter positions index both. Only the my-networks instance listens for
 * broadcasts. "my_networks_list" delivers groups of hotspots that are written to the database,
 * after which the matching list is rebuilt; "my_networks_share_click" opens the share dialog. Each
 * refresh reloads one mode from the database, installs a new adapter and switches the empty-state
 * text. Shared-list refreshes go through HostActivity.myNetworksScreen.getSharedNetwork().
 */
package com.zensadex.wildfire.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.adapters.MyNetworksAdapter;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.dialogFragments.MyNetworkDetailsDialog;
import com.zensadex.wildfire.dialogFragments.ShareDialog;
import com.zensadex.wildfire.receivers.BootReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyNetworksFragment extends Fragment {

    /**
     * Values for the "type" argument. Each one selects the database query, the adapter mode and
     * the empty-state message.
     */
    public static final String TYPE_MY_NETWORKS = "my_networks";
    public static final String TYPE_SHARED_WITH_ME="shared_with_me";

    /**
     * Filled in the same loops as hotSpotKeys, so entry i here belongs with key i there. The
     * adapter receives this same list object.
     */
    ArrayList<HotSpot> hotSpots = new ArrayList<>();
    ArrayList<String> hotSpotKeys = new ArrayList<>();
    private RecyclerView myNetworkList;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    public List<Integer> sharedIndices=new ArrayList<>();
    /**
     * Set to the host activity in onCreateView; the receiver casts it to HostActivity.
     */
    Context mContext;
    /**
     * Read from the arguments in onCreateView and null until then. Both refresh methods check
     * isAdded before calling equals on it.
     */
    String type;
    TextView errorText;

    /**
     * The "position" extra defaults to -1 when missing, and that case is ignored. Any other value
     * indexes the two parallel lists.
     */
    BroadcastReceiver shareClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int adapterPosition = intent.getIntExtra("position", -1);
            if (adapterPosition > -1) {
                showShareDialog(hotSpots.get(adapterPosition), hotSpotKeys.get(adapterPosition));
            }
        }
    };
    /**
     * A broadcast can carry four independent groups, each a parcelable list with a key list under
     * the same name plus "_KEY", where key i belongs to hotspot i. A missing or empty group is
     * skipped. One database helper serves the whole broadcast and is closed at the end.
     */
    BroadcastReceiver myNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyNetworksDB myNetworksDB = new MyNetworksDB(mContext);

            ArrayList<HotSpot> myNetworks = intent.getParcelableArrayListExtra("myNetworks");
            if (myNetworks != null && myNetworks.size() > 0) {
                ArrayList<String> myNetworks_KEY = intent.getStringArrayListExtra("myNetworks_KEY");
                HotSpot hotSpot;
                for (int i = 0; i < myNetworks.size(); i++) {
                    hotSpot = myNetworks.get(i);
                    // Own networks are stored with the tag "myNetwork".
                    myNetworksDB.addMyNetwork(hotSpot, myNetworks_KEY.get(i), "myNetwork");
                }
                // The refresh methods check the type themselves, so the shared list is refreshed
                // on the host's shared-with-me instance.
                refreshMyNetworkScreen();
            }
            ArrayList<HotSpot> addedHotspots = intent.getParcelableArrayListExtra("addedHotspots");
            if (addedHotspots != null && addedHotspots.size() > 0) {
                ArrayList<String> addedHotspots_KEY = intent.getStringArrayListExtra("addedHotspots_KEY");
                HotSpot addedHotspot;
                for (int i = 0; i < addedHotspots.size(); i++) {
                    addedHotspot = addedHotspots.get(i);
                    // Added hotspots are stored with the tag "public", the same string
                    // showShareDialog compares against hotSpot.getTag().
                    myNetworksDB.addMyNetwork(addedHotspot, addedHotspots_KEY.get(i), "public");
                }
                refreshMyNetworkScreen();
            }

            ArrayList<HotSpot> favourites = intent.getParcelableArrayListExtra("favourites");
            if (favourites != null && favourites.size() > 0) {
                ArrayList<String> favourites_KEY = intent.getStringArrayListExtra("favourites_KEY");
                HotSpot favouriteHotspot;
                for (int i = 0; i < favourites.size(); i++) {
                    favouriteHotspot = favourites.get(i);
                    // A favourite has no owner who shared it, so sharedBy stays null.
                    myNetworksDB.addFavouriteNetwork(favouriteHotspot.getSsid(), favouriteHotspot.getPassword(),
                            favourites_KEY.get(i), null, "favourite");
                }
                // The refresh is skipped when the host has no myNetworksScreen yet. The rows are
                // already in the database, so the shared list picks them up when its view is next
                // created.
                if (((HostActivity) mContext).myNetworksScreen != null)
                    ((HostActivity) mContext).myNetworksScreen.getSharedNetwork().refreshSharedNetworkScreen();
            }
            ArrayList<HotSpot> sharedWithMe = intent.getParcelableArrayListExtra("sharedWithMe");
            if (sharedWithMe != null && sharedWithMe.size() > 0) {
                // The expiry map is keyed by hotspot key. A key with no entry passes a null expiry
                // to the database.
                HashMap<String,Long> sharedNetworkExpiry = (HashMap<String, Long>) intent.getSerializableExtra("sharedNetworkExpiry");
                ArrayList<String> sharedWithMe_KEY = intent.getStringArrayListExtra("sharedWithMe_KEY");
                HotSpot sharedWithMeHotspot;
                for (int i = 0; i < sharedWithMe.size(); i++) {
                    sharedWithMeHotspot = sharedWithMe.get(i);
                    Long expiry=sharedNetworkExpiry.get(sharedWithMe_KEY.get(i));
                    myNetworksDB.addFavouriteNetwork(sharedWithMeHotspot.getSsid(), sharedWithMeHotspot.getPassword(),
                            sharedWithMe_KEY.get(i), sharedWithMeHotspot.getOwner(), "sharedWithMe",expiry);
                }
                if (((HostActivity) mContext).myNetworksScreen != null)
                    ((HostActivity) mContext).myNetworksScreen.getSharedNetwork().refreshSharedNetworkScreen();
                // Expiry alarms are reset after the shared networks are written, so any new expiry
                // times are included.
                BootReceiver.setAllSharedNetworkExpiryAlarms(mContext);
            }
            myNetworksDB.close();
        }
    };

    public MyNetworksFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the type in the arguments lets the framework restore it when it recreates the
     * fragment.
     */
    public static MyNetworksFragment newInstance(String type) {
        MyNetworksFragment fragment = new MyNetworksFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_networks, container, false);
        type = getArguments().getString("type");
        mContext = getActivity();
        myNetworkList = (RecyclerView) rootView.findViewById(R.id.my_networks);
        // The list lays out vertically, one row per hotspot.
        mLayoutManager = new LinearLayoutManager(getContext());
        myNetworkList.setLayoutManager(mLayoutManager);
        errorText=(TextView) rootView.findViewById(R.id.text_error);
        if (type != null) {
            MyNetworksDB myNetworksDB = new MyNetworksDB(getContext());
            // A recreated view reloads both lists from the database.
            hotSpots.clear();
            hotSpotKeys.clear();
            // Only the my-networks instance registers receivers, once: a recreated view first drops
            // the earlier registration. onDetach still unregisters both and logs any
            // IllegalArgumentException.
            if (type.equals(TYPE_MY_NETWORKS)) {
                try {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
                    manager.unregisterReceiver(myNetworkReceiver);
                    manager.unregisterReceiver(shareClickReceiver);
                    IntentFilter intentFilter = new IntentFilter("my_networks_list");
                    manager.registerReceiver(myNetworkReceiver, intentFilter);
                    IntentFilter shareIntentFilter = new IntentFilter("my_networks_share_click");
                    manager.registerReceiver(shareClickReceiver, shareIntentFilter);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Rows appear in the iteration order of the map that getAllMyNetworks returns.
                Map<HotSpot, String> myHotspots = myNetworksDB.getAllMyNetworks();
                for (Map.Entry<HotSpot, String> pair : myHotspots.entrySet()) {
                    hotSpots.add(pair.getKey());
                    hotSpotKeys.add(pair.getValue());

                }
                Log.d("size", String.valueOf(hotSpots.size()));
                mAdapter = new MyNetworksAdapter(getContext(), hotSpots,TYPE_MY_NETWORKS);
                myNetworkList.setAdapter(mAdapter);
                // With no rows, the empty-state text replaces the blank list; otherwise that text
                // is hidden.
                if(hotSpots.size()<1) {
                    errorText.setText(R.string.no_my_networks);
                    errorText.setVisibility(View.VISIBLE);
                }
                else{
                    errorText.setVisibility(View.GONE);
                }
            } else if (type.equals(TYPE_SHARED_WITH_ME)) {
                // The shared mode only loads from the database; it registers no receivers.
                Map<HotSpot, String> sharedNetworks = myNetworksDB.getAllSharedNetworks();
                for (Map.Entry<HotSpot, String> pair : sharedNetworks.entrySet()) {
                    hotSpots.add(pair.getKey());
                    hotSpotKeys.add(pair.getValue());
                }
                Log.d("size", String.valueOf(hotSpots.size()));
                mAdapter = new MyNetworksAdapter(getContext(), hotSpots,TYPE_SHARED_WITH_ME);
                myNetworkList.setAdapter(mAdapter);
                if(hotSpots.size()<1) {
                    errorText.setText(R.string.no_shared_networks);
                    errorText.setVisibility(View.VISIBLE);
                }
                else{
                    errorText.setVisibility(View.GONE);
                }
            }
            myNetworksDB.close();
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Unregistering receivers that were never registered, as in the shared mode, raises
            // IllegalArgumentException, which is only printed here.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            manager.unregisterReceiver(myNetworkReceiver);
            manager.unregisterReceiver(shareClickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * FragmentManager throws IllegalStateException when a dialog is shown after the activity has
     * saved its state, so that case is printed and no dialog appears.
     */
    public void showShareDialog(HotSpot hotSpot, String Key) {
        //create and show dialog
        try {
            HostActivity dashBoard = (HostActivity) getActivity();
            FragmentManager fm = dashBoard.getSupportFragmentManager();
            // The third argument is true only for hotspots whose tag is exactly "public".
            ShareDialog shareDialog = ShareDialog.shareNetworkInstance(hotSpot, Key, "public".equals(hotSpot.getTag()));
            shareDialog.setRetainInstance(true);
            shareDialog.show(fm, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on an attached my-networks instance, so calls aimed at a shared-mode instance do
     * nothing. Rather than notifying the old adapter, it replaces the adapter with a new one.
     */
    public void refreshMyNetworkScreen() {
        if (isAdded() && type.equals(TYPE_MY_NETWORKS)) {
            hotSpotKeys.clear();
            hotSpots.clear();
            MyNetworksDB myNetworksDB = new MyNetworksDB(mContext);
            Map<HotSpot, String> myHotspots = myNetworksDB.getAllMyNetworks();
            for (Map.Entry<HotSpot, String> pair : myHotspots.entrySet()) {
                hotSpots.add(pair.getKey());
                hotSpotKeys.add(pair.getValue());
            }
            myNetworksDB.close();
            // The literal "my_networks" equals TYPE_MY_NETWORKS.
            mAdapter = new MyNetworksAdapter(getContext(), hotSpots, "my_networks");
            myNetworkList.setAdapter(mAdapter);
            if(hotSpots.size()<1) {
                errorText.setText(R.string.no_my_networks);
                errorText.setVisibility(View.VISIBLE);
            }
            else{
                errorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counterpart for the shared mode; it does nothing unless the fragment is attached and its
     * type is TYPE_SHARED_WITH_ME.
     */
    public void refreshSharedNetworkScreen() {
        if(isAdded() && type.equals(TYPE_SHARED_WITH_ME)) {
            hotSpotKeys.clear();
            hotSpots.clear();
            MyNetworksDB myNetworksDB = new MyNetworksDB(getContext());
            Map<HotSpot, String> sharedNetworks = myNetworksDB.getAllSharedNetworks();
            for (Map.Entry<HotSpot, String> pair : sharedNetworks.entrySet()) {
                hotSpots.add(pair.getKey());
                hotSpotKeys.add(pair.getValue());
            }
            myNetworksDB.close();
            // The literal "shared_with_me" equals TYPE_SHARED_WITH_ME.
            mAdapter = new MyNetworksAdapter(getContext(), hotSpots, "shared_with_me");
            myNetworkList.setAdapter(mAdapter);

            if(hotSpots.size()<1) {
                errorText.setText(R.string.no_shared_networks);
                errorText.setVisibility(View.VISIBLE);
            }
            else{
                errorText.setVisibility(View.GONE);
            }
        }
    }

  /**
   * Positions below zero are ignored, including RecyclerView.NO_POSITION, which is -1.
   */
  public void onNetworkClick(int adapterPosition)
  {
      if (adapterPosition > -1) {
          myNetworkDetailsDialog(hotSpots.get(adapterPosition), hotSpotKeys.get(adapterPosition), adapterPosition);
      }
  }
    public void myNetworkDetailsDialog(HotSpot hotSpot, String hotSpotKey, int adapterPosition) {
        //create and show details dialog
        try {
            HostActivity dashBoard = (HostActivity) getActivity();
            FragmentManager fm = dashBoard.getSupportFragmentManager();
            // The dialog receives this fragment's type and the row position along with the hotspot
            // and its key.
            MyNetworkDetailsDialog myNetworksDialog = MyNetworkDetailsDialog.newInstance(hotSpot, hotSpotKey, type, adapterPosition);
            myNetworksDialog.setRetainInstance(true);
            myNetworksDialog.show(fm, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setSharedIndices(List<Integer> sharedIndices) {
        this.sharedIndices = sharedIndices;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The my-networks list is reloaded from the database on every resume. The shared list is
        // reloaded only when its view is created or when the receiver refreshes it.
        if(type!=null && type.equals("my_networks"))
        {
            refreshMyNetworkScreen();
        }
    }
}
