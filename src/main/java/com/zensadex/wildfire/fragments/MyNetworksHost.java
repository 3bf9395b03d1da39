/*
 * Sets up the host activity's toolbar and a tabbed pager of two MyNetworksFragment instances. The
 * adapter gets its tabs from the lazy getters, so the tab fragments are the same objects that
 * outside callers reach through getMyNetworkFragment and getSharedNetwork.
 */
package com.zensadex.wildfire.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;

/**
 * The "My networks" screen of HostActivity: two tabs, the networks the user added and the ones
 * shared with or favourited by the user, each a MyNetworksFragment. The two fragments are kept
 * here so that the adapters, dialogs and database can reach them.
 */
public class MyNetworksHost extends Fragment {

    /**
     * Both fields start null and are created on first use by their getters, whether the adapter or
     * another caller asks first.
     */
    MyNetworksFragment myNetworkFragment;
    MyNetworksFragment sharedNetworkFragment;

    public static MyNetworksHost newInstance() {
        MyNetworksHost fragment = new MyNetworksHost();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MyNetworksHost() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_networks_host, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.my_networks_host_toolbar);
        HostActivity hostActivity = (HostActivity) getActivity();
        // This makes the fragment's toolbar the activity's action bar, so getSupportActionBar
        // returns that toolbar on the next lines.
        hostActivity.setSupportActionBar(toolbar);
        hostActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hostActivity.getSupportActionBar().setTitle(getString(R.string.my_networks_host_title));

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.my_networks_pager);
        // The child fragment manager keeps the tab fragments owned by this fragment rather than by
        // the activity.
        viewPager.setAdapter(new TabAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.my_networks_tabs);
        // Tab labels come from TabAdapter.getPageTitle: position 0 gets the "mine" string and
        // position 1 the "shared" string.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * Creates the TYPE_MY_NETWORKS fragment once, so later calls return the same instance.
     */
    public MyNetworksFragment getMyNetworkFragment() {
        if (myNetworkFragment == null)
            myNetworkFragment = MyNetworksFragment.newInstance(MyNetworksFragment.TYPE_MY_NETWORKS);
        return myNetworkFragment;
    }

    /**
     * Works the same way for TYPE_SHARED_WITH_ME: the fragment is created on the first call and
     * reused afterwards.
     */
    public MyNetworksFragment getSharedNetwork() {
        if (sharedNetworkFragment == null)
            sharedNetworkFragment = MyNetworksFragment.newInstance(MyNetworksFragment.TYPE_SHARED_WITH_ME);
        return sharedNetworkFragment;
    }

    class TabAdapter extends FragmentPagerAdapter {

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to the user's own networks, and every other position maps to the
            // shared tab.
            return position == 0 ? getMyNetworkFragment() : getSharedNetwork();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.my_networks_host_tab_mine : R.string.my_networks_host_tab_shared);
        }
    }
}
