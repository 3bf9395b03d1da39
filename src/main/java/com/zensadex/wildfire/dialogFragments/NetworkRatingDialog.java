/*
 * Runs a two-stage rating dialog: first it collects a star rating and optional text, then it shows
 * an acknowledgement. The rating bar listener keeps the whole-star value in a field. The submit
 * button checks it, swaps the input views for the acknowledgement with slide animations, loads the
 * profile picture and sends the rating through FirebaseHelper.rateHotspot. When the
 * acknowledgement slide-in ends, animateStars moves four star images and then hides them. Submit
 * doubles as the close button once the acknowledgement is visible. The dialog cannot be cancelled
 * until a rating has been accepted.
 */
package com.zensadex.wildfire.dialogFragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.animations.BezierCurveAnimation;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.views.CircleTransform;
import com.squareup.picasso.Picasso;

/**
 * Dialog to add NetworkRating.
 *
 */

public class NetworkRatingDialog extends DialogFragment {
    /**
     * star1 to star4 are decorative images that only become visible during animateStars.
     */
    RatingBar ratingBar, ratingBarPreview;
    TextView submit, dismiss, title, subtitle, descriptionPreview;
    ImageView profile, star1, star2, star3, star4;
    HotSpot hotSpot;
    String firebaseKey, networkName;
    TextInputLayout description;
    LinearLayout reviewAcknowledgement;
    /**
     * Holds whole stars from the bar listener and is 0 until the user sets a rating.
     */
    long ratingValue;
    /**
     * initViews sets this to true, so every rating from this dialog is sent as public.
     */
    boolean isPublic = false;

    /**
     * networkName is stored under the "ssid" key, and onCreateView reads it back under the same
     * key.
     */
    public static NetworkRatingDialog newInstance(HotSpot hotSpot, String firebaseKey, String networkName) {
        NetworkRatingDialog networkRatingDialog = new NetworkRatingDialog();
        Bundle args = new Bundle();
        args.putParcelable("hotSpot", hotSpot);
        args.putString("firebaseKey", firebaseKey);
        args.putString("ssid", networkName);
        networkRatingDialog.setArguments(args);
        return networkRatingDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read before initViews because the title text uses networkName.
        hotSpot = getArguments().getParcelable("hotSpot");
        firebaseKey = getArguments().getString("firebaseKey");
        networkName = getArguments().getString("ssid");

        View rootView = inflater.inflate(R.layout.network_rating_dialog, container, false);
        initViews(rootView);
        // requestFeature must come before the window's content is set, which DialogFragment does
        // after onCreateView returns, so it is called here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close the dialog before a valid submit; submit
        // makes it cancelable again.
        this.setCancelable(false);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(d);
        return rootView;
    }

    protected void initViews(View view) {
        submit = (TextView) view.findViewById(R.id.submit_rating);
        title = (TextView) view.findViewById(R.id.title);
        subtitle = (TextView) view.findViewById(R.id.sub_title);
        descriptionPreview = (TextView) view.findViewById(R.id.description_preview);
        description = (TextInputLayout) view.findViewById(R.id.description);
        dismiss = (TextView) view.findViewById(R.id.dismiss);
        reviewAcknowledgement = (LinearLayout) view.findViewById(R.id.review_acknowledgement);
        profile = (ImageView) view.findViewById(R.id.profile);
        ratingBar = (RatingBar) view.findViewById(R.id.review_bar);
        ratingBarPreview = (RatingBar) view.findViewById(R.id.review_bar_preview);
        star1 = (ImageView) view.findViewById(R.id.star1);
        star2 = (ImageView) view.findViewById(R.id.star2);
        star3 = (ImageView) view.findViewById(R.id.star3);
        star4 = (ImageView) view.findViewById(R.id.star4);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The cast truncates: 3.5 stars gives 3, and 0.5 gives 0, which submit then
                // refuses.
                ratingValue = (long) v;
            }
        });



        title.setText("Rate your experience with " + networkName);
        isPublic = true;

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkRatingDialog.this.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After a successful submit the acknowledgement is visible, so a second press only
                // closes the dialog.
                if (reviewAcknowledgement.getVisibility() == View.VISIBLE) {
                    NetworkRatingDialog.this.dismiss();
                    return;
                }

                // A rating that truncates to zero is refused, and the dialog stays open and not
                // cancelable.
                if (ratingValue == 0) {
                    Util.snackBar("Please enter a rating", getActivity(), null);
                    return;
                }

                // From here the rating is accepted, so back and outside touches may close the
                // dialog again.
                setCancelable(true);

                hideSoftKeyboard();

                Animation slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_remove_left);
                ratingBar.startAnimation(slideInRight);
                description.startAnimation(slideInRight);
                // Hiding the input views and the dismiss button leaves submit, now labelled
                // "Awesome!", as the dialog's own button.
                ratingBar.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                dismiss.setVisibility(View.GONE);

                Animation slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_slide_left);
                reviewAcknowledgement.setVisibility(View.VISIBLE);
                reviewAcknowledgement.startAnimation(slideInLeft);

                AnalyticsHelper.trackBranchEvent("rated_network");
                submit.setText("Awesome!");
                title.setText("Thank you for your review");
                subtitle.setVisibility(View.VISIBLE);
                ratingBarPreview.setRating(ratingBar.getRating());
                // reviewText stays empty when the box is empty. The length is checked before
                // trimming, so a box of spaces gives an empty reviewText but a preview of just two
                // quote marks.
                String reviewText = "";

                if (description.getEditText().getText().length() > 0) {
                    reviewText = description.getEditText().getText().toString().trim();
                    descriptionPreview.setText("\"" + reviewText + "\"");
                }

                // The listener is attached after startAnimation, but the animation runs on later
                // frames, so its end still triggers the stars.
                slideInLeft.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animateStars();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The picture URL comes from the "login" preferences. If it is absent, the profile
                // view keeps its layout image. Otherwise Picasso shows the dummy while loading or
                // on error and crops the result to a circle.
                String picUrl = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getString("pic_url", null);
                if (picUrl != null) {
                    Picasso.with(getActivity())
                            .load(picUrl)
                            .placeholder(R.drawable.profile_male_dummy)
                            .error(R.drawable.profile_male_dummy)
                            .transform(new CircleTransform()).into(profile);
                }

                // The rating is sent once, after the UI has already switched to the
                // acknowledgement, and no result from this call is checked here.
                FirebaseHelper.rateHotspot(hotSpot, isPublic, ratingValue, reviewText);


            }
        });
    }

    /**
     * Does nothing when no view in the dialog has focus; otherwise it hides the keyboard for that
     * view's window.
     */
    public void hideSoftKeyboard() {
        if (getDialog().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Each star gets its own BezierCurveAnimation with different parameters, runs for 1000 ms at a
     * linear rate, and keeps its end position because of fillAfter.
     */
    protected void animateStars() {
        star1.setVisibility(View.VISIBLE);
        star2.setVisibility(View.VISIBLE);
        star3.setVisibility(View.VISIBLE);
        star4.setVisibility(View.VISIBLE);

        Animation starAnim = new BezierCurveAnimation(0, -1, 0, 0);
        starAnim.setInterpolator(new LinearInterpolator());
        starAnim.setDuration(1000);
        starAnim.setFillAfter(true);

        star1.startAnimation(starAnim);

        Animation starAnim1 = new BezierCurveAnimation(0, 1, 0, 0);
        starAnim1.setInterpolator(new LinearInterpolator());
        starAnim1.setDuration(1000);
        starAnim1.setFillAfter(true);

        star2.startAnimation(starAnim1);


        Animation starAnim2 = new BezierCurveAnimation(0, 0, 0, 1);
        starAnim2.setInterpolator(new LinearInterpolator());
        starAnim2.setDuration(1000);
        starAnim2.setFillAfter(true);

        star3.startAnimation(starAnim2);


        Animation starAnim3 = new BezierCurveAnimation(0, 0, 0, -1);
        starAnim3.setInterpolator(new LinearInterpolator());
        starAnim3.setDuration(1000);
        starAnim3.setFillAfter(true);

        star4.startAnimation(starAnim3);

        // All four animations start together and last 1000 ms, so when star4's animation ends, the
        // others have finished too and all four can be hidden.
        starAnim3.setAnimationListener(new Animation.AnimationListener()

        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                star1.setVisibility(View.GONE);
                star2.setVisibility(View.GONE);
                star3.setVisibility(View.GONE);
                star4.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Same as the show override in MyNetworkDetailsDialog: an IllegalStateException from the
     * commit is printed and the dialog is not shown.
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
}
