/*
 * Shows a dialog that asks the user to confirm a phone number before a verification code is
 * requested. The factory stores the country code and number in the fragment arguments, and
 * onCreateView reads them back to show them and to wire two buttons. Edit only closes the dialog.
 * Proceed copies both values onto the hosting LoginActivity, starts phone validation by SMS with
 * that activity as the listener, then closes. The host must be a LoginActivity, or the cast in the
 * proceed handler fails.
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
import com.zensadex.wildfire.services.LoginApiService;

public class ConfirmNumberDialog extends DialogFragment {
    /**
     * Keeping the values in the arguments Bundle instead of fields lets them survive when the
     * framework recreates the fragment.
     */
    public static ConfirmNumberDialog newInstance(String country_code, String phone_number) {
        ConfirmNumberDialog confirmNumberDialog = new ConfirmNumberDialog();
        Bundle bundle = new Bundle();
        bundle.putString("country_code", country_code);
        bundle.putString("phone_number", phone_number);
        confirmNumberDialog.setArguments(bundle);

        return confirmNumberDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_confirm_number, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final String countryCode = getArguments().getString("country_code");
        final String phoneNumber = getArguments().getString("phone_number");
        // The header joins the two parts with a space, so "+1" and "5550100" display as "+1
        // 5550100".
        final String number = countryCode + " " + phoneNumber;
        final TextView phoneNumberHeader = (TextView) rootView.findViewById(R.id.phone_number_to_edit);
        // When the number is missing, the header keeps whatever text the layout gives it.
        if (phoneNumber != null) {
            phoneNumberHeader.setText(number);
        }

        TextView editButton = (TextView) rootView.findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView proceedButton = (TextView) rootView.findViewById(R.id.proceed);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final LoginActivity activity = (LoginActivity) getActivity();
                activity.showProgress("Sending you a verification code");

                // This shadows the header string and has no space, so the example above is sent as
                // "+15550100".
                final String number = countryCode + phoneNumber;
                // Save the user's current data to the loginActivity instance variables
                activity.userCountry = countryCode;
                activity.userPhone = phoneNumber;

                // The activity is both the progress owner and the listener for the validation
                // result, so the dialog can close at once without waiting.
                LoginApiService.validatePhone(getContext(), number, LoginApiService.ValidationMethod.sms, activity);

                dismiss();
            }
        });


        // The dialog can't be dismissed by back or outside taps; only the two buttons close it.
        setCancelable(false);

        return rootView;
    }
}
