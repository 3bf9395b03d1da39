/*
 * Shows a dialog that cannot be cancelled by the user, with one text field per name in a JSON
 * array, and returns the typed values to the host as a JSON object keyed by field name.
 * newInstance stores the fields and an optional message in the fragment arguments. onAttach picks
 * up the host callback and registers two local broadcast receivers, and onDetach unregisters them.
 * An OTP broadcast fills the field hinted "otp" and submits automatically. An update broadcast,
 * sent by sendUpdateBroadcast, closes the dialog.
 */
package com.zensadex.wifire.logininput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wifire.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for taking inputs from the visitor. Any generic inputs can be taken using this dialog
 */
public class LoginInputDialog extends DialogFragment {
    /**
     * Set only when the attached context implements Callback. Otherwise it stays null, and OK and
     * Cancel just dismiss without reporting anything.
     */
    Callback listener;

    LinearLayout container;
    View okButton;
    View cancelButton;

    JSONArray fieldNames;

    Context context;

    /**
     * Besides filling the subtitle, a non-null message marks the submitted object with
     * ARGS_UPDATED.
     */
    String message = null;

    public interface Callback {
        void onSubmitted(JSONObject inputs);

        void onCancelled();
    }

    /**
     * Creates the dialog for the given input fields and an optional message.
     * The attached context receives the inputs if it implements {@link Callback}.
     */
    public static LoginInputDialog newInstance(JSONArray fields, @Nullable String text) {

        LoginInputDialog f = new LoginInputDialog();

        Bundle args = new Bundle();

        // A Bundle cannot hold a JSONArray, so the fields travel as a string and are parsed again
        // in onCreateView.
        args.putString("json",
                fields.toString());
        args.putString("message", text);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        if (context instanceof Callback)
            listener = (Callback) context;

        //Broadcast receiver for OTP auto fill
        LocalBroadcastManager.getInstance(context).registerReceiver(otpReceiver, new IntentFilter
                ("otpReceived"));
        //Broadcast receiver that dismisses the dialog on an update event
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter
                ("login_input_update_event"));
    }

    /**
     * Unregisters the broadcast receivers
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Uses the context saved in onAttach, so each attach registers the two receivers once and
        // each detach removes them.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(otpReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

    /**
     * Automatically get the OTP message and populate into the dialog
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The field list is null until onCreateView parses it, so an OTP that arrives earlier
            // is ignored.
            if (fieldNames == null)
                return;

            boolean foundOTPField = false;

            String otp = intent.getStringExtra("otp");

            // Values shorter than two characters are ignored.
            if (otp == null || otp.length() < 2)
                return;

            for (int i = 0; i < container.getChildCount(); i++) {
                // Each container row comes from setupViews and holds one EditText under this id.
                EditText inputField = (EditText) container
                        .getChildAt(i)
                        .findViewById(R.id.input_edittext);

                // Matching goes by hint because setupViews stores the field name as the hint; case
                // and surrounding spaces are ignored, and the first match wins.
                if (inputField.getHint() != null && inputField
                        .getHint()
                        .toString()
                        .trim()
                        .equalsIgnoreCase("otp")) {

                    foundOTPField = true;

                    inputField.setText(otp);
                    break;
                }
            }

            // Submitting through the OK button sends the OTP through the same validation and
            // callback path as a manual submit.
            if (foundOTPField)
                okButton.performClick();
        }
    };

    /**
     * Dismiss the dialog when an update event is broadcast
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Dismissing only while added avoids acting on a fragment that is not attached;
                // any exception here is swallowed.
                if (isAdded() && LoginInputDialog.this.context != null)
                    dismissAllowingStateLoss();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_login_input, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The back button and taps outside do not close the dialog, so only OK, Cancel or the
        // update broadcast dismiss it.
        this.setCancelable(false);

        try {
            fieldNames = new JSONArray(getArguments().getString("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupViews(v);

        // Read after setupViews; it stays null when no message was passed.
        message = getArguments().getString("message", null);

        if (message != null)
            ((TextView) v.findViewById(R.id.input_subtitle)).setText(message);

        return v;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits while allowing state loss, so showing after the host's state is saved does not
        // throw; if the transaction still throws IllegalStateException, it is logged and the
        // dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setupViews(View v) {

        container = (LinearLayout) v.findViewById(R.id.input_container);
        okButton = v.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, OK just dismisses the dialog and the typed values are dropped.
                if (listener != null) {
                    JSONObject inputObject = new JSONObject();

                    for (int i = 0; i < container.getChildCount(); i++) {
                        View viewAtIndex = container.getChildAt(i);

                        EditText inputField = (EditText) viewAtIndex.findViewById(R.id.input_edittext);
                        // The hint becomes the JSON key and the value is trimmed; for example,
                        // fields ["name","otp"] with entries "x " and "12" give
                        // {"name":"x","otp":"12"}, and a repeated name keeps the last value.
                        String hint = inputField.getHint().toString(),
                                value = inputField.getText().toString().trim();

                        // An empty OTP stops the submission: the dialog stays open, shows an error
                        // and does not call the callback.
                        if (hint.trim().equalsIgnoreCase("otp") && value.length() == 0) {
                            inputField.setError("Please enter OTP");
                            return;
                        }

                        try {
                            inputObject.put(hint, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (message != null) {
                        try {
                            // Flags submissions from dialogs opened with a message.
                            inputObject.put("ARGS_UPDATED", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    listener.onSubmitted(inputObject);
                }
                // Runs after the callback, and only once every row has been read.
                dismissAllowingStateLoss();
            }
        });
        cancelButton = v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancelled();
                dismissAllowingStateLoss();
            }
        });

        // With no fields, only Cancel remains, so the dialog just shows its message.
        if (fieldNames.length() < 1)
            okButton.setVisibility(View.GONE);
        else {
            for (int i = 0; i < fieldNames.length(); i++) {
                View inputRow = LayoutInflater
                        .from(context)
                        .inflate(R.layout.auto_login_user_input_field, null);

                EditText inputField = (EditText) inputRow.findViewById(R.id.input_edittext);
                try {
                    String fieldName = fieldNames.getString(i);

                    // An "otp" field, matched in any case, gets a numeric keyboard.
                    if (fieldName.equalsIgnoreCase("otp"))
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);

                    // The hint is the field name, later used both as the JSON key and for matching
                    // the OTP field.
                    inputField.setHint(fieldName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                container.addView(inputRow);
            }
        }
    }

    /**
     * Broadcasts the update event, which dismisses an open dialog
     */
    public static void sendUpdateBroadcast(Context context) {

        // This action must match the filter registered in onAttach, or open dialogs never receive
        // it.
        Intent intent = new Intent("login_input_update_event");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
