/*
 * Loads one image URL, taken from its arguments, into the view with Picasso. On success it hides a
 * progress bar that the host may hand in through initializeProgressBar.
 */
package com.zensadex.wildfire.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.zensadex.wildfire.R;

/**
 * One image of an offer card's photo carousel. The progress bar is shared by all pages of the
 * carousel and hides when an image has loaded.
 */
public class CarouselImageFragment extends Fragment {

    /**
     * Stays null unless initializeProgressBar is called, in which case a load hides nothing.
     */
    ProgressBar progressBar;

    public static CarouselImageFragment newInstance(String imageUrl) {
        CarouselImageFragment fragment = new CarouselImageFragment();
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public CarouselImageFragment() {
        // Required empty public constructor
    }

    /**
     * This has to run before Picasso finishes loading, because the success callback reads the
     * field only at that moment.
     */
    public void initializeProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_carousel_dialog, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.carousel_image);

        Picasso.with(getActivity())
                .load(getArguments().getString("imageUrl"))
                .into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    // On a failed load the progress bar keeps its current visibility.
                    @Override
                    public void onError() {
                    }
                });

        return view;
    }
}
