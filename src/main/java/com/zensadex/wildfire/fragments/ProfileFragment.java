/*
 * Builds the profile page, which holds a badge grid and a card with the user's own and shared
 * networks. Loading starts only when MainActivity reports page 1 as current. populateUI makes the
 * FirebaseHelper calls and draws the card, and isInitialised stops a second load. Receivers
 * registered in onAttach handle local broadcasts: badge lists fill the grid, network lists are
 * written into MyNetworksDB, and the card is then redrawn from that database, and number changes
 * refresh MainActivity's user data. setUpMyNetworksCard always draws from the local database, not
 * from the broadcast data.
 */
package com.zensadex.wildfire.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.adapters.BadgeGridAdapter;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.receivers.BootReceiver;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProfileFragment extends Fragment {
    TextView seeMoreMyNetworks;
    TextView addNewMyNetworkHint;
    View myNetworksCard;
    LinearLayout myNetworksList;
    LinearLayout sharedNetworkList;


    Context mContext;
    RecyclerView badgeHolder;
    /**
     * Becomes true the first time populateUI runs with a context. It stops onCreateView from
     * loading again and allows onResume to refresh.
     */
    public boolean isInitialised = false;


    public static ProfileFragment newInstance() {
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle args = new Bundle();
        profileFragment.setArguments(args);
        return profileFragment;
    }

    public ProfileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // mContext is set only here. Until then populateUI and setUpMyNetworksCard do nothing, and
        // onResume skips its refresh.
        mContext = getContext();
        initUI(rootView);
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        MainActivity mainActivity = (MainActivity) mContext;
        // Data loads here only when this page is current and nothing has loaded yet. In any other
        // case loading waits for a later call to the public populateUI.
        if (mainActivity.getCurrentPage() == 1 && !isInitialised) {
            populateUI();
        }
        return rootView;
    }

    private void initUI(View rootView) {
        myNetworksCard = rootView.findViewById(R.id.my_networks_card);
        seeMoreMyNetworks = (TextView) myNetworksCard.findViewById(R.id.my_networks_more);
        addNewMyNetworkHint = (TextView) myNetworksCard.findViewById(R.id.add_new_layout);
        myNetworksList = (LinearLayout) myNetworksCard.findViewById(R.id.my_networks_list);
        sharedNetworkList = (LinearLayout) myNetworksCard.findViewById(R.id.shared_networks_list);
        badgeHolder = (RecyclerView) rootView.findViewById(R.id.badge_holder);
        seeMoreMyNetworks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hint is visible only when both network lists are empty (see
                // setUpMyNetworksCard), and the button then reads "Add new" and starts the add
                // flow. In every other case it opens HostActivity on the "my_networks_fragment"
                // screen.
                if (addNewMyNetworkHint.getVisibility() == View.VISIBLE) {
                    Util.startAddNetworkFlow(false, mContext, null);
                } else {
                    startActivity(new Intent(mContext, HostActivity.class)
                            .putExtra("fragment", "my_networks_fragment"));
                }
            }
        });
    }

    public void populateUI() {
        if (mContext != null) {
            // The two requests are made before the card is drawn from the local database. The card
            // is drawn again when myNetworksReceiver stores the fetched lists.
            FirebaseHelper.getUserAddedBadges();
            FirebaseHelper.getMyNetworks();
            setUpMyNetworksCard();
            isInitialised = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // All three receivers are registered against the attaching context and removed together in
        // onDetach.
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        IntentFilter localFilter = new IntentFilter("user_earned_badges");
        lbManager.registerReceiver(userBadgeReceiver, localFilter);
        IntentFilter numberChangeFilter = new IntentFilter("user_phone_number_updated");
        lbManager.registerReceiver(numberChangeReceiver, numberChangeFilter);
        IntentFilter myNetworksFilter = new IntentFilter("my_networks_list");
        lbManager.registerReceiver(myNetworksReceiver, myNetworksFilter);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager lbmanager = LocalBroadcastManager.getInstance(mContext);
        lbmanager.unregisterReceiver(userBadgeReceiver);
        lbmanager.unregisterReceiver(numberChangeReceiver);
        lbmanager.unregisterReceiver(myNetworksReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext != null) {
            MainActivity mainActivity = (MainActivity) mContext;
            // On returning to the page after the first load, the card is redrawn at once from
            // stored data, and a fresh network fetch is then requested.
            if (isInitialised && mainActivity.getCurrentPage() == 1) {
                setUpMyNetworksCard();
                FirebaseHelper.getMyNetworks();
            }
        }
    }

    BroadcastReceiver userBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> badges = intent.getStringArrayListExtra("badges");
            // A missing extra is treated as an empty list, so the grid is rebuilt with no badges.
            if (badges == null) badges = new ArrayList<>();
            // making list unique
            ArrayList<String> uniqueBadges = new ArrayList<>();
            // Duplicates are dropped while the first-seen order is kept; for example ["a", "b",
            // "a"] becomes ["a", "b"].
            for (String badge : badges) if (!uniqueBadges.contains(badge)) uniqueBadges.add(badge);
            BadgeGridAdapter badgeGridAdapter = new BadgeGridAdapter(mContext, uniqueBadges);
            badgeHolder.setHasFixedSize(true);
            // Badges are laid out in a grid of 4 columns.
            badgeHolder.setLayoutManager(new GridLayoutManager(mContext, 4));
            badgeHolder.setAdapter(badgeGridAdapter);
        }
    };

    BroadcastReceiver numberChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The host must be MainActivity; its user data is reloaded after the phone number
            // changes.
            mainActivity.setUserData();
        }
    };

    BroadcastReceiver myNetworksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each list extra is paired by index with a key list named "<extra>_KEY", so each key
            // list must be at least as long as its list. Rows are stored with the tags
            // "myNetwork", "public", "favourite" and "sharedWithMe" according to the list they
            // came from.
            MyNetworksDB myNetworksDB = new MyNetworksDB(mContext);
            ArrayList<HotSpot> myHotSpots = intent.getParcelableArrayListExtra("myNetworks");
            if ((myHotSpots != null) && (myHotSpots.size() > 0)) {
                ArrayList<String> firebaseKeys = intent.getStringArrayListExtra("myNetworks_KEY");
                for (int i = 0; i < myHotSpots.size(); i++) {
                    HotSpot hotSpot = myHotSpots.get(i);
                    myNetworksDB.addMyNetwork(hotSpot, firebaseKeys.get(i), "myNetwork");
                }
            }
            ArrayList<HotSpot> addedHotSpots = intent.getParcelableArrayListExtra("addedHotspots");
            if ((addedHotSpots != null) && (addedHotSpots.size() > 0)) {
                ArrayList<String> firebaseKeys = intent.getStringArrayListExtra("addedHotspots_KEY");
                for (int i = 0; i < addedHotSpots.size(); i++) {
                    HotSpot hotSpot = addedHotSpots.get(i);
                    myNetworksDB.addMyNetwork(hotSpot, firebaseKeys.get(i), "public");
                }
            }
            ArrayList<HotSpot> fvrtHotSpots = intent.getParcelableArrayListExtra("favourites");
            if ((fvrtHotSpots != null) && (fvrtHotSpots.size() > 0)) {
                ArrayList<String> firebaseKeys = intent.getStringArrayListExtra("favourites_KEY");
                for (int i = 0; i < fvrtHotSpots.size(); i++) {
                    HotSpot hotSpot = fvrtHotSpots.get(i);
                    myNetworksDB.addFavouriteNetwork(hotSpot.getSsid(), hotSpot.getPassword(), firebaseKeys.get(i), null, "favourite");
                }
            }
            ArrayList<HotSpot> shareNetworks = intent.getParcelableArrayListExtra("sharedWithMe");
            if ((shareNetworks != null) && (shareNetworks.size() > 0)) {
                // Expiries are looked up by Firebase key. A key missing from the map gives a null
                // expiry for that network.
                HashMap<String, Long> sharedExpiries = (HashMap) intent.getSerializableExtra("sharedNetworkExpiry");
                ArrayList<String> firebaseKeys = intent.getStringArrayListExtra("sharedWithMe_KEY");
                for (int i = 0; i < shareNetworks.size(); i++) {
                    HotSpot hotSpot = shareNetworks.get(i);
                    Long expiry = sharedExpiries.get(firebaseKeys.get(i));
                    myNetworksDB.addFavouriteNetwork(hotSpot.getSsid(), hotSpot.getPassword(), firebaseKeys.get(i), hotSpot.getOwner(), "sharedWithMe", expiry);
                }
                // Expiry alarms are set again only when shared networks were received in this
                // broadcast.
                BootReceiver.setAllSharedNetworkExpiryAlarms(mContext);
            }
            // This database handle is closed before the redraw, which opens its own handle.
            myNetworksDB.close();
            setUpMyNetworksCard();
        }
    };

    public void setUpMyNetworksCard() {
        // Returns when the views have not been bound yet (initUI has not run) or when there is no
        // context.
        if (seeMoreMyNetworks == null || mContext == null) return;
        MyNetworksDB myNetworksDB = new MyNetworksDB(mContext);
        // Both queries are called with 3. The headers then compare the number of rows drawn with
        // the full counts from the database.
        HashMap<HotSpot, String> allMyNetworks = myNetworksDB.getAllMyNetworks(3);
        HashMap<HotSpot, String> allSharedNetworks = myNetworksDB.getAllSharedNetworks(3);
        seeMoreMyNetworks.setVisibility(View.VISIBLE);
        // Old rows are removed first, so repeated redraws from onResume and the receiver do not
        // stack duplicate rows.
        myNetworksList.removeAllViews();
        sharedNetworkList.removeAllViews();
        TextView myNetworksHeader = (TextView) myNetworksCard.findViewById(R.id.my_network_header_text);
        TextView sharedNetworksHeader = (TextView) myNetworksCard.findViewById(R.id.shared_network_header_text);

        View myNetworksContainer = myNetworksCard.findViewById(R.id.my_networks_container);
        View sharedNetworksContainer = myNetworksCard.findViewById(R.id.shared_network_container);
        View mySharedDivider = myNetworksCard.findViewById(R.id.div_my_shared);
        int viewPadding = Util.dpToPixel(8, mContext);
        for (final Iterator<Map.Entry<HotSpot, String>> iterator = allMyNetworks.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<HotSpot, String> hotSpotEntry = iterator.next();
            final HotSpot hotSpot = hotSpotEntry.getKey();
            final String key = hotSpotEntry.getValue();

            // Each row reuses item_my_network but is adjusted for the profile card: subtext
            // hidden, name at 14sp, and 8dp padding converted to pixels.
            View myNetworkView = View.inflate(mContext, R.layout.item_my_network, null);
            View myNetworkContainer = myNetworkView.findViewById(R.id.my_network_name_container);
            TextView nameTV = (TextView) myNetworkView.findViewById(R.id.my_network_name);
            nameTV.setText(hotSpot.getSsid());
            //Reset size for profile section
            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            View subText = myNetworkView.findViewById(R.id.my_network_subtext);
            subText.setVisibility(View.GONE);
            myNetworkContainer.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
            View share = myNetworkView.findViewById(R.id.share_my_network);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The share dialog receives the hotspot, its Firebase key and whether its tag
                    // is "public". Calling "public".equals first also handles a null tag.
                    mainActivity.showNetworkShareDialog(hotSpot, key, "public".equals(hotSpot.getTag()));
                }
            });

            // Before addView, the child count equals this row's index, so the test is true only
            // for the last entry. With 3 entries, rows 0 and 1 keep their divider and row 2 hides
            // it.
            if (myNetworksList.getChildCount() == allMyNetworks.size() - 1) {
                View div = myNetworkView.findViewById(R.id.div);
                div.setVisibility(View.GONE);
            }
            myNetworksList.addView(myNetworkView);
        }

        for (final Iterator<Map.Entry<HotSpot, String>> iterator = allSharedNetworks.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<HotSpot, String> hotSpotEntry = iterator.next();
            final HotSpot hotSpot = hotSpotEntry.getKey();
            View sharedNetworkView = View.inflate(mContext, R.layout.item_my_network, null);
            View myNetworkContainer = sharedNetworkView.findViewById(R.id.my_network_name_container);
            TextView nameTV = (TextView) sharedNetworkView.findViewById(R.id.my_network_name);
            View subText = sharedNetworkView.findViewById(R.id.my_network_subtext);
            subText.setVisibility(View.GONE);
            nameTV.setText(hotSpot.getSsid());
            View share = sharedNetworkView.findViewById(R.id.share_my_network);
            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            myNetworkContainer.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
            // Shared rows have their share button hidden, and no click handler is set on them.
            share.setVisibility(View.GONE);
            if (sharedNetworkList.getChildCount() == allSharedNetworks.size() - 1) {
                View div = sharedNetworkView.findViewById(R.id.div);
                div.setVisibility(View.GONE);
            }
            sharedNetworkList.addView(sharedNetworkView);
        }
        // An empty section hides its container. Otherwise the header reads, for example, "Owned by
        // me (Showing 3 of 7)" when 3 rows are drawn out of 7 stored.
        if (allMyNetworks.size() < 1) myNetworksContainer.setVisibility(View.GONE);
        else {
            String text = String.format("Owned by me (Showing %1$s of %2$s)", myNetworksList.getChildCount(), myNetworksDB.getMyNetworkCount());
            myNetworksHeader.setText(text);
            myNetworksContainer.setVisibility(View.VISIBLE);
        }

        if (allSharedNetworks.size() < 1) sharedNetworksContainer.setVisibility(View.GONE);
        else {
            String text = String.format("Favourites (Showing %1$s of %2$s)", sharedNetworkList.getChildCount(), myNetworksDB.getSharedCount());
            sharedNetworksHeader.setText(text);
            sharedNetworksContainer.setVisibility(View.VISIBLE);
        }
        // The divider between the two sections shows only when both have rows.
        if (allMyNetworks.size() > 0 && allSharedNetworks.size() > 0) mySharedDivider.setVisibility(View.VISIBLE);
        else mySharedDivider.setVisibility(View.GONE);
        // When both sections are empty, the hint shows and the button reads "Add new". The click
        // listener in initUI checks this hint to choose what the button does.
        if (allMyNetworks.size() < 1 && allSharedNetworks.size() < 1) {
            addNewMyNetworkHint.setVisibility(View.VISIBLE);
            seeMoreMyNetworks.setText("Add new");
        } else {
            addNewMyNetworkHint.setVisibility(View.GONE);
            seeMoreMyNetworks.setText("See more");
        }
        myNetworksDB.close();
    }
}
