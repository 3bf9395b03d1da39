/*
 * Runs the one-time-code step of phone login: it takes a code and sends it to the server, and
 * locks the resend options behind a countdown. A code reaches the shared OTP field in one of two
 * ways: typed and submitted with the next button, or carried by a local "otpReceived" broadcast
 * that also fills the input. Either way checkOTP runs next and calls LoginApiService.verifyPin
 * only for a 4-character code. The number, request id and callback come from the hosting
 * LoginActivity. The receiver is registered in onAttach, and onDetach unregisters it and cancels
 * the 60-second countdown started in onCreateView.
 */
package com.zensadex.wildfire.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.services.LoginApiService;
import com.zensadex.wildfire.utils.Util;

public class LoginOtpFragment extends Fragment {
    /**
     * Last code taken from the input or a broadcast; checkOTP reads this field rather than the
     * input, so it must be set before each call.
     */
    String OTP;
    EditText otpFilled;
    CountDownTimer timer;
    /**
     * SRC_ATOP tints only the opaque pixels of an image. The grey tint marks a resend option as
     * locked and the purple one marks it as available.
     */
    PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(Color.parseColor("#d9d9d9"), PorterDuff.Mode.SRC_ATOP);
    PorterDuffColorFilter purpleFilter = new PorterDuffColorFilter(Color.parseColor("#BB65A9"), PorterDuff.Mode.SRC_ATOP);

    /**
     * Handles local "otpReceived" broadcasts while the fragment is attached. A broadcast without
     * an "otp" extra changes nothing. Otherwise the code is written into otpFilled, which
     * onCreateView sets, and is submitted right away.
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OTP = intent.getStringExtra("otp");
            if (OTP != null) {
                otpFilled.setText(OTP);
                checkOTP();
            }
        }
    };

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static LoginOtpFragment newInstance() {
        LoginOtpFragment fragment = new LoginOtpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            // The action string must match exactly what the sender broadcasts. An
            // IllegalArgumentException is only logged, so attaching still completes.
            manager.registerReceiver(otpReceiver, new IntentFilter("otpReceived"));
        } catch (IllegalArgumentException e) {
            Log.e("Receiver: ", e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling stops onTick and onFinish from updating views after the fragment has left its
        // activity.
        timer.cancel();
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            manager.unregisterReceiver(otpReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Receiver: ", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_otp, container, false);
        // Kept as a field so the broadcast receiver and checkOTP can reach the input outside this
        // method.
        otpFilled = (EditText) view.findViewById(R.id.input_otp);
        final TextView resendButton = (TextView) view.findViewById(R.id.resend_sms_text);
        final ImageView resendImage = (ImageView) view.findViewById(R.id.resend_sms_image);
        final TextView callButton = (TextView) view.findViewById(R.id.call_verification_text);
        final ImageView callImage = (ImageView) view.findViewById(R.id.call_verification_image);

        final TextView smsCounter = (TextView) view.findViewById(R.id.resend_sms_counter);
        final TextView callCounter = (TextView) view.findViewById(R.id.call_verification_counter);

        TextView buttonNext = (TextView) view.findViewById(R.id.next_button);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTP = otpFilled.getText().toString();
                checkOTP();
            }
        });

        // Both resend options start disabled and grey, and only onFinish unlocks them.
        resendButton.setEnabled(false);
        resendImage.setColorFilter(greyFilter);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity activity = ((LoginActivity) getActivity());
                // The full number is the country prefix joined directly to the phone digits, built
                // the same way as in checkOTP.
                String number = activity.userCountry + activity.userPhone;
                activity.showProgress("Re-sending verification code");
                // Requests a new code by SMS; the activity is passed as the callback for the
                // result.
                LoginApiService.validatePhone(getContext(), number, LoginApiService.ValidationMethod.sms, activity);
            }
        });

        callButton.setEnabled(false);
        callImage.setColorFilter(greyFilter);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity activity = ((LoginActivity) getActivity());
                String number = activity.userCountry + activity.userPhone;
                activity.showProgress("Please wait");
                // Same request as the SMS resend, but with ValidationMethod.cli.
                LoginApiService.validatePhone(getContext(), number, LoginApiService.ValidationMethod.cli, activity);
            }
        });

        // 1 * 60 * 1000 = 60,000 ms in total, with one tick every 1,000 ms. A timer left from an
        // earlier view of this fragment is cancelled first.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(1 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder. For example, 9,400 ms left gives 9, which
                // is padded to "09", while 42,000 ms gives "42".
                int value = (int) (millisUntilFinished / 1000);
                String seconds;
                if (value < 10) {
                    seconds = "0" + String.valueOf(value);
                } else {
                    seconds = String.valueOf(value);
                }
                // Both counters show the same seconds text through the login_counter format
                // string.
                smsCounter.setText(String.format(getString(R.string.login_counter), seconds));
                callCounter.setText(String.format(getString(R.string.login_counter), seconds));
            }

            @Override
            public void onFinish() {
                smsCounter.setVisibility(View.GONE);
                callCounter.setVisibility(View.GONE);
                resendImage.setColorFilter(purpleFilter);
                callImage.setColorFilter(purpleFilter);
                resendButton.setEnabled(true);
                callButton.setEnabled(true);
            }
        };
        timer.start();
        return view;
    }

    private void checkOTP() {
        // The keyboard is hidden first, whether or not the code passes the length check.
        Util.hideSoftKeyboard(getActivity(), otpFilled);
        // Only the length is checked. "1234" is sent, while "123" or "12345" shows a snackbar
        // instead.
        if (OTP.length() == 4) {
            LoginActivity activity = ((LoginActivity) getActivity());
            String number = activity.userCountry + activity.userPhone;
            activity.showProgress("Verifying your number");
            // Uses verificationRequestId from the activity's earlier validation request and always
            // passes ValidationMethod.sms, whichever path supplied the code.
            LoginApiService.verifyPin(getContext(), number, activity.verificationRequestId, LoginApiService.ValidationMethod.sms, OTP, activity);
        } else {
            Util.snackBar("Please fill in a valid OTP", getActivity(), null);
        }
    }
}
