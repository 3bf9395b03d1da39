/*
 * Shows an animated demo of picking apps for a data boost, where a hand image repeatedly taps the
 * first app row. The three rows start greyed out, and tapping a row switches it between checked in
 * full colour and unchecked in greyscale. The demo loop runs through runnables: startAnimation
 * resets the first row and plays the hand animation, and the animation's end listener presses the
 * row. Then releaseView, 250 ms later, checks the row and posts startAnimation again after 2.5 s.
 * releaseView posts again only while the fragment is added, so the loop ends once it is removed.
 */
package com.zensadex.wildfire.fragments.Tutorials;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.views.CheckableLinearLayout;

public class TutDataBoost extends Fragment {
    CheckableLinearLayout youtubeView;
    ImageView hand;
    Animation moveHand;
    View boostAppSection;
    LinearLayout boostAppSelect;
    TextView tutHeader,tutDescription;
    Handler tutTimer;

    /**
     * Parallel arrays indexed by row position in tut_app_list; the list must not have more rows
     * than these arrays have entries.
     */
    int[] appIcons={R.drawable.youtube_icon,R.drawable.logo_gmail_128px,R.drawable.google_plus_icon};
    String[] appNames={"YouTube","Gmail","Google+"};

    Context mContext;

    public static TutDataBoost newInstance() {
        TutDataBoost fragment = new TutDataBoost();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TutDataBoost() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tut_data_boost, container, false);
        mContext=getActivity();

        boostAppSection=rootView.findViewById(R.id.databoost_app_select);
        boostAppSelect = rootView.findViewById(R.id.tut_app_list);
        tutHeader = rootView.findViewById(R.id.tut_databoost_title);
        tutDescription = rootView.findViewById(R.id.tut_databoost_desc);
        tutTimer=new Handler();

        for(int i=0;i< boostAppSelect.getChildCount();i++){
            final CheckableLinearLayout appView = (CheckableLinearLayout) boostAppSelect.getChildAt(i);
            ImageView icon=appView.findViewById(R.id.app_icon);
            TextView name=appView.findViewById(R.id.app_name);
            icon.setImageResource(appIcons[i]);
            name.setText(appNames[i]);

            // Saturation 0 gives a greyscale filter, and with alpha 128 out of 255 (about half
            // opacity) this is the unchecked look; saturation 1 with alpha 255 is the checked look
            // used in the other methods.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            icon.setColorFilter(cf);
            icon.setImageAlpha(128);
            // The first row is the one the hand taps; startAnimation, releaseView and tutChanger
            // all use youtubeView, so the list needs at least one child.
            if(i==0)
                youtubeView = appView;

            appView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current checked state decides which look is applied, so after each tap
                    // the row's colour matches isChecked.
                    if(appView.isChecked()){
                        appView.setChecked(false);
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                        ImageView icon=appView.findViewById(R.id.app_icon);
                        icon.setColorFilter(cf);
                        icon.setImageAlpha(128);
                    }
                    else{
                        appView.setChecked(true);
                        ColorMatrix matrix=new ColorMatrix();
                        matrix.setSaturation(1);
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                        ImageView icon=appView.findViewById(R.id.app_icon);
                        icon.setColorFilter(cf);
                        icon.setImageAlpha(255);
                    }
                }
            });
        }

        hand=(ImageView)rootView.findViewById(R.id.hand);
        moveHand= AnimationUtils.loadAnimation(mContext,R.anim.move_hand);
        moveHand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Shows the pressed state and shrinks the hand to 85% to look like a tap;
                // releaseView undoes both 250 ms later.
                youtubeView.setPressed(true);
                new Handler().postDelayed(releaseView,250);
                hand.setScaleX(0.85f);
                hand.setScaleY(0.85f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The first demo run starts one second after the view is created.
        tutTimer.postDelayed(startAnimation,1000);
        return rootView;
    }

    Runnable releaseView=new Runnable() {
        @Override
        public void run() {
            // The isAdded check keeps this from touching views once the fragment is removed, and
            // it ends the loop because startAnimation is then not posted again.
            if(isAdded() && youtubeView!=null){
                youtubeView.setPressed(false);
                hand.setScaleX(1f);
                hand.setScaleY(1f);
                youtubeView.setChecked(true);
                ColorMatrix matrix=new ColorMatrix();
                matrix.setSaturation(1);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                ImageView icon=youtubeView.findViewById(R.id.app_icon);
                icon.setColorFilter(cf);
                icon.setImageAlpha(255);
                if(isAdded())
                    tutTimer.postDelayed(startAnimation,2500);
            }
        }
    };

    Runnable startAnimation=new Runnable() {
        @Override
        public void run() {
            // Resetting the row to the unchecked look before each run makes every loop show the
            // change from unchecked to checked, and clearAnimation lets the hand animation start
            // over from its first frame.
            if(hand!=null && moveHand!=null){
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                ImageView icon=youtubeView.findViewById(R.id.app_icon);
                icon.setColorFilter(cf);
                icon.setImageAlpha(128);
                hand.clearAnimation();
                youtubeView.setChecked(false);
                hand.startAnimation(moveHand);
            }
        }
    };

    /**
     * Posts itself again before doing its reset, so once it is posted it repeats every three
     * seconds until its callback is removed from tutTimer.
     */
    Runnable tutChanger=new Runnable() {
        @Override
        public void run() {
            boostAppSection.setVisibility(View.INVISIBLE);
            tutTimer.postDelayed(this,3000);
            ColorMatrix matrix=new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            ImageView icon=youtubeView.findViewById(R.id.app_icon);
            icon.setColorFilter(cf);
            icon.setImageAlpha(128);
            hand.clearAnimation();
            youtubeView.setChecked(false);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
