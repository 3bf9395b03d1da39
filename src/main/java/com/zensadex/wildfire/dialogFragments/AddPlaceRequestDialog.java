/*
 * Shows a pop-up inviting the user to add a place, with an illustration chosen from the stored
 * gender preference. The window is translucent and title-less, spans the full width, is centered,
 * and dims the activity behind it. The add button closes the pop-up, launches the Play services
 * place picker from the hosting activity and sets the static flag
 * MainActivity.placeAddedBySaviour. A screen view is sent to AnalyticsHelper whenever the view is
 * built.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.utils.AnalyticsHelper;

public class AddPlaceRequestDialog extends DialogFragment {

    final String TAG = AddPlaceRequestDialog.class.getSimpleName();

    Context mContext;
    Button closeButton, addPlace;
    ImageView saviourImage;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; newInstance
     * builds through it and attaches an empty argument Bundle.
     */
    public AddPlaceRequestDialog() {
    }

    public static AddPlaceRequestDialog newInstance() {
        AddPlaceRequestDialog f = new AddPlaceRequestDialog();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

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
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a translucent, title-less dialog and edits its window attributes object directly:
        // full width, content height, centered, with the activity behind dimmed to half (dimAmount
        // 0.5).
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        // Plain assignment replaces any flags already set on the attributes, leaving only
        // FLAG_DIM_BEHIND.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_place_request_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        // A transparent ColorDrawable, so only the layout's own background is visible.
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(d);
        mContext = getActivity();
        closeButton = (Button) rootView.findViewById(R.id.close_button);
        addPlace = (Button) rootView.findViewById(R.id.add_location_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If building the intent throws because Play services are missing or need repair,
                // the exception is only printed; dismiss and the launch are skipped, so the pop-up
                // stays open.
                try {
                    PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                    Intent intent = intentBuilder.build(getActivity());
                    dismiss();
                    // Started from the activity rather than the fragment, so the result carrying
                    // request code 905 is delivered to the activity's onActivityResult; the dialog
                    // is already dismissed by then.
                    getActivity().startActivityForResult(intent, 905);
                    MainActivity.placeAddedBySaviour = true;
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });

        saviourImage = (ImageView) rootView.findViewById(R.id.saviour_image);
        SharedPreferences loginSharedPreferences = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Any stored value other than exactly "female" shows the male illustration, including a
        // missing key, which defaults to "male".
        String gender = loginSharedPreferences.getString("gender", "male");
        if (gender.equals("female")) {
            saviourImage.setImageResource(R.drawable.female_saviour);
        } else {
            saviourImage.setImageResource(R.drawable.male_saviour);
        }
        // Runs on every onCreateView, so each time the view is recreated the screen view is logged
        // again.
        AnalyticsHelper.sendScreenView("Add place popup");
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
