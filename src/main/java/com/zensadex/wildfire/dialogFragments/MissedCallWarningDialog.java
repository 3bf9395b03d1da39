/*
 * Shows a dialog with the number the user will be asked to call for verification. The factory
 * stores the number in the arguments, and onCreateView puts it in the header and wires two
 * buttons. Cancel only closes the dialog. Proceed asks the hosting LoginActivity to start the call
 * and then closes.
 */
package com.zensadex.wildfire.dialogFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.R;

public class MissedCallWarningDialog extends DialogFragment {
    /**
     * The number travels in the arguments Bundle so it survives fragment recreation.
     */
    public static MissedCallWarningDialog newInstance(String number) {
        MissedCallWarningDialog missedCallWarningDialog = new MissedCallWarningDialog();
        Bundle bundle = new Bundle();
        bundle.putString("number", number);
        missedCallWarningDialog.setArguments(bundle);

        return missedCallWarningDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_missed_call_warning, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final String numberToCall = getArguments().getString("number");
        final TextView phoneNumberHeader = (TextView) rootView.findViewById(R.id.cli_phone_number_to_call);
        // A missing number leaves the header showing empty text.
        phoneNumberHeader.setText(numberToCall);

        TextView cancelButton = (TextView) rootView.findViewById(R.id.cli_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView proceedButton = (TextView) rootView.findViewById(R.id.cli_proceed);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be a LoginActivity, or this cast fails.
                final LoginActivity activity = (LoginActivity) getActivity();

                activity.makeCallToCheckmobi();

                // The dialog closes right after handing the call to the activity, without waiting
                // for its result.
                dismiss();
            }
        });


        // Back presses and outside taps don't close the dialog, so the user must choose cancel or
        // proceed.
        setCancelable(false);

        return rootView;
    }
}
