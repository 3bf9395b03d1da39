/*
 * Runs a non-cancelable, two-step prompt that first asks whether the user enjoys the app. Yes
 * slides in a panel offering to rate the app, and No slides in one offering to send feedback by
 * email. Every path through the prompt records an answer under "user_reaction" in the default
 * shared preferences. That answer is "never", except for Later, which stores "later" and resets
 * "successful_rating_count" to 0. onCreateView sets mContext before calling initUI, because initUI
 * loads the shared slide-in animation from that context and wires every button.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.Util;

public class RateUsDialog extends DialogFragment {
    final String TAG = "RateUsDialog";
    Context mContext;
    TextView rateLater, rateNever, rateYes;
    TextView likeYes,likeNo;
    TextView feedbackOk,feedbackNo;
    View ratingContainer, likeContainer,feedBackContainer;

    /**
     * One animation serves both panels; only one of them is ever revealed, because the like panel
     * is hidden after the first answer.
     */
    private Animation slideRight;
    SharedPreferences sp;


    public static RateUsDialog newInstance() {
        return new RateUsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rating, container, false);
        // The title feature must be dropped before the dialog window gets its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do nothing, so the dialog ends only through a button,
        // and each button calls dismiss().
        setCancelable(false);
        // Must be assigned before initUI and the preference lookup, which both use this context.
        mContext = getActivity();

        initUI(rootView);

        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Start state: only the like question is visible, and the other panels appear in response
        // to its answer.
        ratingContainer.setVisibility(View.GONE);
        likeContainer.setVisibility(View.VISIBLE);
        feedBackContainer.setVisibility(View.GONE);
        return rootView;
    }

    private void initUI(View rootView) {

        ratingContainer = rootView.findViewById(R.id.rate_us);
        likeContainer = rootView.findViewById(R.id.like_us);
        feedBackContainer = rootView.findViewById(R.id.feedback);

        likeYes = (TextView) likeContainer.findViewById(R.id.like_yes);
        likeNo = (TextView) likeContainer.findViewById(R.id.like_no);

        feedbackNo = (TextView) feedBackContainer.findViewById(R.id.feedback_no);
        feedbackOk = (TextView) feedBackContainer.findViewById(R.id.feedback_yes);


        rateLater = (TextView) ratingContainer.findViewById(R.id.later);
        rateNever = (TextView) ratingContainer.findViewById(R.id.never);
        rateYes = (TextView) ratingContainer.findViewById(R.id.rate);

        slideRight = AnimationUtils.loadAnimation(mContext,R.anim.slide_in_right);

        likeYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLikeContainer();
                showRatingContainer();
                AnalyticsHelper.trackEvent("Enjoying WiFire?","Enjoying Yes");
            }
        });

        likeNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLikeContainer();
                showFeedbackContainer();
                // Stored as soon as the user says No, so the reaction is "never" whether or not
                // feedback is sent afterwards.
                sp.edit().putString("user_reaction", "never").apply();
                AnalyticsHelper.trackEvent("Enjoying WiFire?","Enjoying No");
            }
        });
        // Rating Container
        rateYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The reaction is saved before the store page is opened, so it stays "never" even
                // if opening fails below.
                sp.edit().putString("user_reaction", "never").apply();
                String url = "https://play.google.com/store/apps/details?id=com.zensadex.wildfire";
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // Any failure to start the view intent, such as no app handling the link, shows a
                // toast instead.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Util.toast("Looks like you do not have Play store installed on your device", mContext);
                }
            }
        });

        rateNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                sp.edit().putString("user_reaction", "never").apply();
            }
        });

        rateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                sp.edit().putString("user_reaction", "later").apply();
                // Also restarts the count kept under this key from zero, alongside the "later"
                // reaction.
                sp.edit().putInt("successful_rating_count", 0).apply();
            }
        });

        // Feedback press ok
        feedbackOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // The message/rfc822 type plus a chooser offers only apps that handle mail. No
                // reaction is written here because the No answer already stored one.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for WiFire");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                try {
                    startActivity(Intent.createChooser(emailIntent, "CHOOSE EMAIL CLIENT"));
                } catch (ActivityNotFoundException ex) {
                    Util.toast("No email clients installed on device", mContext);
                }
            }
        });
        // Declining feedback only closes the dialog, and the "never" reaction saved earlier stays
        // in place.
        feedbackNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void showRatingContainer(){
        // The guard stops a repeated call from replaying the slide-in on a panel that is already
        // visible.
        if (ratingContainer.getVisibility() != View.VISIBLE) {
            ratingContainer.startAnimation(slideRight);
            ratingContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showFeedbackContainer(){
        if (feedBackContainer.getVisibility() != View.VISIBLE) {
            feedBackContainer.startAnimation(slideRight);
            feedBackContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideLikeContainer(){
        // Hides the question without animation, while the next panel slides in over its space.
        if (likeContainer.getVisibility() == View.VISIBLE) {
            likeContainer.setVisibility(View.GONE);
        }
    }
}
