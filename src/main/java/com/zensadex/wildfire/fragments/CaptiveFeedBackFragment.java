/*
 * Provides a feedback form with two modes, CAPTIVE and MAIN, chosen by the FeedBackType argument.
 * onCreateView fills a RadioGroup with option strings from resources and builds a list of
 * checkable rows; each row records its checked state in its view tag, and some rows are kept as
 * logsOption and userInfoOption. The send menu item validates the input for the current mode, then
 * getLog builds a map of location, device id, optional user id and mode-specific fields. That map
 * is pushed as a new child under "feedback" in App.wildFireBase, and the activity finishes with
 * RESULT_OK. The log text comes from the hosting activity's intent extra "log".
 */
package com.zensadex.wildfire.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.utils.Util;

import java.util.HashMap;

public class CaptiveFeedBackFragment extends Fragment {

    /**
     * Taken from the activity intent extra "log", so it may be null.
     */
    String log;
    Context mContext;
    RadioGroup feedbackOptions;
    LinearLayout checkableOptionsView;
    EditText feedBackUserMessage;
    /**
     * Rows whose non-null tag tells getLog to include the user id or the log text.
     */
    View userInfoOption, logsOption;
    FeedBackType feedBackType;
    String[] feedbackOptionItems;

    public enum FeedBackType {
        CAPTIVE,
        MAIN
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CaptiveFeedBackFragment.
     */
    public static CaptiveFeedBackFragment newInstance(FeedBackType type) {
        CaptiveFeedBackFragment fragment = new CaptiveFeedBackFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable and read back with the same "type" key in onCreateView.
        args.putSerializable("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public CaptiveFeedBackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, neither onCreateOptionsMenu nor onOptionsItemSelected would be
        // invoked for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_captive_feed_back, container, false);
        mContext = getActivity();
        log = getActivity().getIntent().getStringExtra("log");
        feedBackType = (FeedBackType) getArguments().getSerializable("type");

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_send_feedback);

        if (mContext instanceof HostActivity) {
            HostActivity activity = (HostActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle("Send feedback");
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        feedBackUserMessage = (EditText) rootView.findViewById(R.id.fedback_user_message);

        checkableOptionsView = (LinearLayout) rootView.findViewById(R.id.checkable_feedback_items);
        feedbackOptions = (RadioGroup) rootView.findViewById(R.id.captive_feedback_options);


        String[] checkableOptionsTitle = null, checkableOptionsSub = null;


        switch (feedBackType) {
            // CAPTIVE keeps the layout's default visibilities. MAIN makes the message box, header
            // and option group visible and hides the layout's "other" option.
            case CAPTIVE:
                checkableOptionsTitle = getResources().getStringArray(R.array.captive_checkable_items_title);
                checkableOptionsSub = getResources().getStringArray(R.array.captive_checkable_items_subtitle);
                feedbackOptionItems = getResources().getStringArray(R.array.captive_feedback_options);
                break;
            case MAIN:
                checkableOptionsTitle = getResources().getStringArray(R.array.main_checkable_items_title);
                checkableOptionsSub = getResources().getStringArray(R.array.main_checkable_items_subtitle);
                View otherOption = rootView.findViewById(R.id.feedback_other);
                TextView optionHeader = (TextView) rootView.findViewById(R.id.feedback_options_header);
                feedbackOptionItems = getResources().getStringArray(R.array.main_feedback_options);
                feedBackUserMessage.setVisibility(View.VISIBLE);
                optionHeader.setVisibility(View.VISIBLE);
                optionHeader.setText("Did you face any of these issues?");
                otherOption.setVisibility(View.GONE);
                feedbackOptions.setVisibility(View.VISIBLE);
                feedBackUserMessage.setHint("Please type in your feedback");
                break;
        }


        if (feedbackOptionItems != null) {
            for (String item : feedbackOptionItems) {
                RadioButton radioButton = new RadioButton(mContext);
                radioButton.setText(item);
                radioButton.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, Util.dpToPixel(8, mContext), 0, 0);
                radioButton.setLayoutParams(lp);
                // Inserting at index 0 puts each button before the previous one, so the resource
                // order is reversed on screen, and all of them sit above views already in the
                // group. For example, items A, B, C appear as C, B, A, followed by the layout's
                // own children.
                feedbackOptions.addView(radioButton, 0);

            }
            // Choosing "other" reveals the message box. Any other choice hides it only in CAPTIVE,
            // because MAIN always shows it.
            feedbackOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup rg, int checkedId) {
                    if (checkedId == R.id.feedback_other) {
                        feedBackUserMessage.setVisibility(View.VISIBLE);
                    } else {
                        if (feedBackType != FeedBackType.MAIN)
                            feedBackUserMessage.setVisibility(View.GONE);
                    }
                }
            });
        }
        if (checkableOptionsTitle != null) {
            for (int index = 0; index < checkableOptionsTitle.length; index++) {
                final String title = checkableOptionsTitle[index];
                // The subtitle array is read with the same index as the title array, so it must be
                // at least as long as the titles.
                final String subtitle = checkableOptionsSub[index];
                final View view = View
                        .inflate(mContext, R.layout.checkable_multi_item,
                                null);

                final TextView titleText = (TextView) view
                        .findViewById(R.id.title);
                final TextView subtitleText = (TextView) view
                        .findViewById(R.id.subtitle);
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checked);
                titleText.setText(title);
                subtitleText.setText(subtitle);
                // A checked row gets the tag "checked" and an unchecked row gets null; getLog
                // tests only whether the tag is non-null.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                        if (checkBox.isChecked())
                            v.setTag("checked");
                        else
                            v.setTag(null);

                    }
                });
                checkableOptionsView.addView(view);

                // In CAPTIVE, row 0 controls the log and row 1 the user id. In MAIN, row 0
                // controls the user id and no logs row exists, so the log is never sent in that
                // mode.
                if (feedBackType == FeedBackType.CAPTIVE) {
                    switch (index) {
                        case 0:
                            logsOption = view;
                            // performClick runs the listener above, which flips the checkbox to
                            // checked and sets the tag, so the log is included by default.
                            logsOption.performClick();
                            break;

                        case 1:
                            userInfoOption = view;
                            break;
                    }
                } else if (feedBackType == FeedBackType.MAIN) {
                    if (index == 0)
                        userInfoOption = view;
                }
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation finishes the activity without sending anything.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();

        } else if (item.getItemId() == R.id.send_feedback) {

            switch (feedBackType) {
                case CAPTIVE:
                    // A negative id means no radio button is checked, since
                    // getCheckedRadioButtonId returns -1 in that case.
                    if (feedbackOptions.getCheckedRadioButtonId() < 0) {
                        Util.snackBar("Please select an option to continue", getActivity(), null);
                        // Returning false marks the item as not handled and leaves the screen
                        // open.
                        return false;
                    } else if (feedbackOptions.getCheckedRadioButtonId() == R.id.feedback_other &&
                            feedBackUserMessage.getText().toString().trim().length() < 2) {
                        Util.snackBar("Please type in your feedback to continue", getActivity(), null);
                        return false;
                    }
                    break;
                case MAIN:
                    String feedBack=feedBackUserMessage.getText().toString().trim();
                    // With nothing checked the id is -1, and findViewById returns null for it.
                    RadioButton r = (RadioButton) feedbackOptions.findViewById(feedbackOptions.getCheckedRadioButtonId());
                    // MAIN accepts either typed text of two or more characters or a selected
                    // option; it rejects only when both are missing.
                    if (feedBack.length() < 2 && r==null) {
                        Util.snackBar("Please type in your feedback to continue", getActivity(), null);
                        return false;
                    }
                    break;
            }

            DatabaseReference feedbackBase = App.wildFireBase.child("feedback");
            // push() creates a new child with a generated unique key, and setValue writes the map
            // under it.
            feedbackBase.push().setValue(this.getLog());
            // The result is set before finish so that the calling activity receives RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        return true;
    }

    private HashMap<String, Object> getLog() {
        HashMap<String, Object> logMap = new HashMap<>();
        // The returned location may be null; a null location, or a coordinate equal to zero, skips
        // lat and lng.
        Location loc = Util.getLocation(mContext);
        // Coordinates are added only when a location exists and neither coordinate is zero.
        if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
            logMap.put("lat", loc.getLatitude());
            logMap.put("lng", loc.getLongitude());
        }
        // The user id is added only when its row is ticked.
        if (userInfoOption != null && userInfoOption.getTag() != null) {
            logMap.put("user", Util.getUserId());
        }
        // The device id is read through App.mContext rather than the fragment's context.
        String deviceId = Settings.Secure.getString(App.mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        logMap.put("deviceID", deviceId);


        switch (feedBackType) {
            case CAPTIVE:
                logMap.put("type", "captive");

                WifiManager wiFiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                if (wiFiManager.getConnectionInfo() != null) {
                    // The formatted SSID may be null, in which case the ssid and hotspot fields
                    // are omitted.
                    String ssid = Util.formatSsidText(wiFiManager.getConnectionInfo().getSSID());
                    if (ssid != null) {
                        logMap.put("ssid", ssid);
                        // The hotspot key is added only when the SSID is present in both
                        // App.hotSpotMap and App.hotSpotKeyMap.
                        if (App.hotSpotMap.containsKey(ssid) && App.hotSpotKeyMap.containsKey(ssid)) {
                            logMap.put("hotspot", App.hotSpotKeyMap.get(ssid));
                        }
                    }


                }
                // The log is sent only while the logs row is tagged as checked.
                if (log != null && logsOption != null && logsOption.getTag() != null)
                    logMap.put("log", log.trim());

                // getLog is called only after CAPTIVE validation has required a checked option, so
                // rb is non-null in the else branch.
                RadioButton rb = (RadioButton) feedbackOptions.findViewById(feedbackOptions.getCheckedRadioButtonId());
                if (feedbackOptions.getCheckedRadioButtonId() == R.id.feedback_other) {
                    logMap.put("reason", feedBackUserMessage.getText().toString().trim());
                } else {
                    // The button text is a CharSequence and is stored as-is in the Object map.
                    logMap.put("reason", rb.getText());
                }
                break;
            case MAIN:
                logMap.put("type", "main");
                RadioButton r = (RadioButton) feedbackOptions.findViewById(feedbackOptions.getCheckedRadioButtonId());
                // In MAIN the reason is optional and is added only when a button is checked.
                if (r != null)
                    logMap.put("reason", r.getText());
                // The feedback text is always added, even when empty, as long as an option was
                // chosen.
                logMap.put("feedback",feedBackUserMessage.getText().toString().trim());
                break;
        }

        return logMap;
    }

}
