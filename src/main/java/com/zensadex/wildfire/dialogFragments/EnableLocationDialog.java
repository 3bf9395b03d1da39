/*
 * Asks the user to turn on location from a cancelable dialog hosted by MainActivity. The factory
 * stores two flags and an optional message in the arguments, and onCreateView reads back only the
 * message, showing it when present. Dismiss only closes the dialog. Enable swaps itself for a
 * spinner and then starts the location flow through the activity's GoogleApiClient.
 */
package com.zensadex.wildfire.dialogFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link EnableLocationDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EnableLocationDialog extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the data
     * goes through newInstance instead.
     */
    public EnableLocationDialog() {
    }

    /**
     * Passing a null message leaves the layout's own message text in place.
     */
    public static EnableLocationDialog newInstance(boolean addNetworkFromFab, boolean onlyEnableLocation) {
        return newInstance(addNetworkFromFab, onlyEnableLocation, null);
    }

    public static EnableLocationDialog newInstance(boolean addNetworkFromFab, boolean onlyEnableLocation, String message) {
        EnableLocationDialog enableLocationDialog = new EnableLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("addNetworkFromFab", addNetworkFromFab);
        bundle.putBoolean("onlyEnableLocation", onlyEnableLocation);
        bundle.putString("message", message);
        enableLocationDialog.setArguments(bundle);

        return enableLocationDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.enable_location_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        TextView dismiss = (TextView) rootView.findViewById(R.id.dismiss);
        final TextView message = (TextView) rootView.findViewById(R.id.message_text);
        final TextView enable = (TextView) rootView.findViewById(R.id.enable);
        final ProgressBar loading = (ProgressBar) rootView.findViewById(R.id.enable_loading);

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isAdded check avoids calling dismiss on a fragment that is no longer
                // attached.
                if (isAdded()) {
                    dismiss();
                }
            }
        });

        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling and hiding the button stops a second tap from starting a second
                // request while the spinner shows.
                enable.setEnabled(false);
                enable.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);

                enableLocation();
            }
        });

        String messageText = getArguments().getString("message");
        // Only a non-null message replaces the default text.
        if (messageText != null) {
            message.setText(messageText);
        }

        return rootView;
    }

    private void enableLocation() {
        MainActivity mainActivity = (MainActivity) getActivity();

        // If the client is idle it is only connected here; if it is already connecting or
        // connected, the activity is asked to show the system prompt at once.
        if (!mainActivity.mGoogleApiClient.isConnecting() && !mainActivity.mGoogleApiClient.isConnected()) {
            mainActivity.mGoogleApiClient.connect();
        } else {
            mainActivity.triggerEnableLocationSystemPrompt();
        }
    }
}
