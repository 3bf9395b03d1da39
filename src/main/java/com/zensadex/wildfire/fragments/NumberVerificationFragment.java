/*
 * Verifies the user's phone number with a one-time code. onCreate reads the pending country code
 * and number from the "login" preferences and asks NexmoService to send a code. Replies arrive as
 * local "nexmoService" broadcasts: a "verify_number" reply stores the request id, and a
 * "check_otp" reply either saves the number as confirmed and closes the activity or shows the
 * error text. When SMS permission is held, an "otpReceived" broadcast fills the code in
 * automatically. The next button sends the code for checking, and a resend is allowed only 5
 * minutes after the last request, timed by startTime.
 */
package com.zensadex.wildfire.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.services.NexmoService;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.Util;

public class NumberVerificationFragment extends Fragment {
    EditText otpEditText;
    Button nextButton;
    TextView errorText;
    TextView regenerateButton;

    Context mContext;
    /**
     * Time of the latest verification request in milliseconds since the epoch; the resend button
     * measures its 5-minute wait from this value.
     */
    long startTime;
    ProgressBar loading;

    String countryCode;
    String phoneNumber;
    SharedPreferences loginPrefs;


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NumberVerificationFragment.
     */
    public static NumberVerificationFragment newInstance() {
        NumberVerificationFragment fragment = new NumberVerificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NumberVerificationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The number waits under the "_temp" keys and is copied to the
        // permanent keys only after the code checks out.
        loginPrefs = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
        countryCode = loginPrefs.getString("country_code_temp", "");
        phoneNumber = loginPrefs.getString("phone_number_temp", "");
        // The timer starts just before the first request, so the first resend is allowed 5 minutes
        // after the screen is created.
        startTime = System.currentTimeMillis();
        // Country code and number are joined with no separator to form the number that is sent.
        NexmoService.requestVerification(mContext, countryCode + phoneNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_number_verification, container, false);
        otpEditText = (EditText) rootView.findViewById(R.id.otp);
        errorText = (TextView) rootView.findViewById(R.id.otp_error);
        regenerateButton = (TextView) rootView.findViewById(R.id.otp_resend);
        nextButton = (Button) rootView.findViewById(R.id.otp_submit_button);
        // The button stays disabled until the user touches the field, a successful "verify_number"
        // reply arrives, or an auto-filled code arrives.
        nextButton.setEnabled(false);

        otpEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nextButton.setEnabled(true);
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor as usual.
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otpEntered = otpEditText.getText().toString();
                // Codes shorter than 4 characters only show the error text and make no request.
                // Longer codes are checked against the stored "request_id", which is an empty
                // string if no successful "verify_number" reply has been saved yet.
                if (otpEntered.length() < 4) {
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    NexmoService.requestCheck(mContext, loginPrefs.getString("request_id", ""), otpEditText.getText().toString());
                    errorText.setVisibility(View.GONE);
                }
            }
        });

        regenerateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 5 * 60 * 1000 is 300000 ms. For example, a tap 120000 ms after startTime shows
                // the snackbar and sends nothing.
                if (System.currentTimeMillis() - startTime < 5 * 60 * 1000) {
                    Util.snackBar("Minimum wait time for OTP regeneration is 5 minutes", getActivity(), null);
                } else {
                    NexmoService.requestVerification(mContext, countryCode + phoneNumber);
                    // The next resend waits 5 minutes from this one.
                    startTime = System.currentTimeMillis();
                    errorText.setVisibility(View.GONE);
                    // After a resend the screen returns to its starting state: error hidden, field
                    // cleared, and the button disabled until a reply or a touch enables it again.
                    nextButton.setEnabled(false);
                    otpEditText.getText().clear();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering in onAttach, which runs before onCreate, means the receiver is already
        // listening when onCreate sends the first request.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("nexmoService"));
        try {
            // The code receiver is registered only when SMS permission is held. An
            // IllegalArgumentException from the check is printed and registration is skipped.
            if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_SMS)) {
                LocalBroadcastManager.getInstance(activity).registerReceiver(otpReceiver, new IntentFilter("otpReceived"));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The same receiver instances registered in onAttach are removed here, so replies that
        // arrive after detaching reach no views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        try {
            // Same permission check as in onAttach, so unregistering matches registering.
            if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_SMS)) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(otpReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "action" extra says which request the reply belongs to. Any other action is
            // ignored.
            String action = intent.getStringExtra("action");
            SharedPreferences.Editor editor = loginPrefs.edit();
            switch (action) {
                case "verify_number":
                    // Only status "0" takes the success path. Any other status on "verify_number"
                    // leaves the request id and the button unchanged.
                    if (intent.getStringExtra("status").equals("0")) {
                        editor.putString("request_id", intent.getStringExtra("request_id"));
                        nextButton.setEnabled(true);
                        // Working, request id is set.
                        editor.apply();
                    }
                    break;

                case "check_otp":
                    if (intent.getStringExtra("status").equals("0")) {
                        // The confirmed number is written to the permanent "phone_number" and
                        // "country_code" keys. apply() runs before the activity closes.
                        editor.putString("phone_number", phoneNumber);
                        editor.putString("country_code", countryCode);
                        editor.apply();
                        // The activity finishes with result code 914 after a successful check.
                        getActivity().setResult(914);
                        getActivity().finish();
                    } else {
                        otpInvalid();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "otp" extra is placed in the field, but the user still presses next to submit
            // it.
            otpEditText.setText(intent.getStringExtra("otp"));
            nextButton.setEnabled(true);
        }
    };


    /**
     * A failed check shows the same error text as a code that is too short.
     */
    private void otpInvalid() {
        errorText.setVisibility(View.VISIBLE);
    }
}
