/*
 * Runs a looping three-step tutorial that highlights the Home, Work and Public tag buttons in
 * turn. Each step also updates the caption and a three-dot page indicator to match. The loop does
 * not start by itself: a local broadcast with action "tut_tag" schedules tagChecker, which then
 * reposts itself every five seconds through tagChanger. Views, colours and the handler are set up
 * in onCreateView, the receiver is registered in onAttach and removed in onDetach, and
 * currentSelected is the only state carried from one tick to the next.
 */
package com.zensadex.wildfire.fragments.Tutorials;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wildfire.R;

public class TutAddNetwork extends Fragment {
    TextView tutText,publicNetwork,homeNetwork,officeNetwork;
    int selectedColor,unselectedColor;
    ColorFilter selectedFilter,unselectedFilter;
    /**
     * Step last shown: 0 before the first tick, then 1 Home, 2 Work, 3 Public; the tick after 3
     * wraps back to Home.
     */
    int currentSelected=0;
    LinearLayout indicator;
    public Handler tagChanger;

    /**
     * Each run advances one step and repaints all three tags, so exactly one is tinted as
     * selected; for example with currentSelected 2 it paints Public, sets the step to 3 and lights
     * the third dot.
     */
    Runnable tagChecker = new Runnable() {
        @Override
        public void run() {
            if(currentSelected==0 || currentSelected==3){
                homeNetwork.setTextColor(selectedColor);
                // Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom
                // order), so the icon above each label is tinted; each tag view needs a top
                // drawable or this call fails.
                homeNetwork.getCompoundDrawables()[1].setColorFilter(selectedFilter);
                officeNetwork.setTextColor(unselectedColor);
                officeNetwork.getCompoundDrawables()[1].setColorFilter(unselectedFilter);
                publicNetwork.setTextColor(unselectedColor);
                publicNetwork.getCompoundDrawables()[1].setColorFilter(unselectedFilter);
                currentSelected=1;
                tutText.setText("Tag a network as \"Home\"...");
                // The indicator needs at least three children; after a step, dot number step minus
                // one is purple and the other two are gray.
                indicator.getChildAt(0).setBackgroundResource(R.drawable.purple_circle);
                indicator.getChildAt(1).setBackgroundResource(R.drawable.gray_circle);
                indicator.getChildAt(2).setBackgroundResource(R.drawable.gray_circle);
            }
            else if(currentSelected==1){
                homeNetwork.setTextColor(unselectedColor);
                homeNetwork.getCompoundDrawables()[1].setColorFilter(unselectedFilter);
                officeNetwork.setTextColor(selectedColor);
                officeNetwork.getCompoundDrawables()[1].setColorFilter(selectedFilter);
                publicNetwork.setTextColor(unselectedColor);
                publicNetwork.getCompoundDrawables()[1].setColorFilter(unselectedFilter);
                currentSelected=2;
                tutText.setText("...or tag it as \"Work\"...");
                indicator.getChildAt(1).setBackgroundResource(R.drawable.purple_circle);
                indicator.getChildAt(0).setBackgroundResource(R.drawable.gray_circle);
                indicator.getChildAt(2).setBackgroundResource(R.drawable.gray_circle);
            }
            else if(currentSelected==2){
                homeNetwork.setTextColor(unselectedColor);
                homeNetwork.getCompoundDrawables()[1].setColorFilter(unselectedFilter);
                officeNetwork.setTextColor(unselectedColor);
                officeNetwork.getCompoundDrawables()[1].setColorFilter(unselectedFilter);
                publicNetwork.setTextColor(selectedColor);
                publicNetwork.getCompoundDrawables()[1].setColorFilter(selectedFilter);
                currentSelected=3;
                tutText.setText("...or add a public network to WiFire and earn WiPoints.");
                indicator.getChildAt(2).setBackgroundResource(R.drawable.purple_circle);
                indicator.getChildAt(1).setBackgroundResource(R.drawable.gray_circle);
                indicator.getChildAt(0).setBackgroundResource(R.drawable.gray_circle);
            }
            // Rescheduling from inside the runnable keeps the cycle going until onDetach removes
            // the pending callback.
            if(tagChanger!=null)
                tagChanger.postDelayed(this,5000);
        }
    };

    public static TutAddNetwork newInstance() {
        TutAddNetwork fragment = new TutAddNetwork();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TutAddNetwork() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tut_add_network, container, false);
        publicNetwork = rootView.findViewById(R.id.tag_public);
        homeNetwork = rootView.findViewById(R.id.tag_home);
        officeNetwork = rootView.findViewById(R.id.tag_work);
        tutText = rootView.findViewById(R.id.tut_description);
        indicator = rootView.findViewById(R.id.page_indicator);
        selectedColor=getResources().getColor(R.color.colorAccentDark);
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the icon keeps its
        // shape and only changes colour.
        selectedFilter=new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        unselectedColor=Color.GRAY;
        unselectedFilter=new PorterDuffColorFilter(unselectedColor, PorterDuff.Mode.SRC_ATOP);
        // The receiver also creates a handler itself if a broadcast arrives while this is still
        // null.
        tagChanger=new Handler();

        return rootView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Registering in onAttach and unregistering in onDetach limits broadcast delivery to the
        // time the fragment is attached, which can start before onCreateView has set up the views.
        broadcastManager.registerReceiver(startAnim,new IntentFilter("tut_tag"));
    }

    BroadcastReceiver startAnim=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(tagChanger==null)
                tagChanger=new Handler();
            // Removing pending ticks first makes a repeated broadcast restart the one-second delay
            // instead of starting a second loop that would double the tick rate.
            tagChanger.removeCallbacks(tagChecker);
            tagChanger.postDelayed(tagChecker,1000);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(startAnim);
        // Dropping the pending tick stops tagChecker from touching the views after the fragment
        // leaves its activity.
        if(tagChanger!=null)
            tagChanger.removeCallbacks(tagChecker);
    }

}
