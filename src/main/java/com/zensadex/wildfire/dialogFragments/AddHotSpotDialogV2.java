/*
 * A dialog that walks the user through adding a scanned Wi-Fi network: it verifies the password by
 * really connecting, optionally asks for a place, then pushes the hotspot to Firebase. The OK
 * button drives the flow through three states, chosen by which views are visible: connect, then a
 * confirmation screen, then save. Visibility of connectedAwesome, verifiedCheckImage and addPlace
 * is the shared state that onResume, the cancel handler and the OK handler all read. On Android M
 * and later, a network the device already knows must be forgotten in system Wi-Fi settings before
 * a password can be verified, and onResume re-checks this when the user comes back.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.HotSpotService;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;

/**
 * Built through newInstance, which puts the scan result and the public flag into the arguments
 * that onCreateView reads back.
 */
public class AddHotSpotDialogV2 extends DialogFragment {

    /**
     * Request code matched in onActivityResult to recognise the place picker result.
     */
    private static final int PLACE_PICKER_REQUEST = 905;

    /**
     * The host activity, taken in onCreateView; connection calls, toasts and the HostActivity
     * checks use it.
     */
    Context mContext;

    /**
     * Built from the scan result on the first connect attempt; the verify, place and save steps
     * all assume it is set.
     */
    private HotSpot hotSpot = null;
    /**
     * True when WiFiUtils reports the capability "open"; such networks skip the password and
     * connect at once.
     */
    boolean open = false;
    ScanResult scanResult;
    LinearLayout openContainer;
    LinearLayout pskContainer;
    LinearLayout addPlace;
    LinearLayout connectedAwesome;
    ImageView openErrorImage;
    ImageView addPlaceImage;
    TextView openStatusText;
    ImageView verifiedCheckImage;
    TextView awesomeNetworkType;
    TextView placeAddress;
    ProgressBar openLoading;
    TextView title;
    EditText password;
    TextInputLayout passwordInputLayout;
    TextView connectionError, userMessage, openNetworkMessage;
    ProgressBar connecting;
    ColorFilter purpleFilter;
    TextView cancelButton;
    TextView okButton;
    Handler connectionCheckHandler;
    CheckBox showPassword;
    /**
     * Chooses between the public and the private-network wording, analytics event and save flag.
     */
    boolean isPublic = false;

    /**
     * Set only after a verified connection, so the mobile-hotspot checks in initUI and onResume
     * call WiFireMaster only once a connection exists.
     */
    boolean connected = false;

    /**
     * The scan result is stored as a Parcelable, so the dialog can be rebuilt from its arguments.
     */
    public static AddHotSpotDialogV2 newInstance(ScanResult scanResult, boolean isPublic) {
        AddHotSpotDialogV2 addHotspotDialog = new AddHotSpotDialogV2();
        Bundle args = new Bundle();
        args.putParcelable("scanResult", scanResult);
        args.putBoolean("isPublic", isPublic);
        addHotspotDialog.setArguments(args);
        return addHotspotDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.add_hotspot_card_v2, container, false);
        // Must run before the dialog window is shown, which is why it happens here during view
        // creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back press and outside taps are ignored, so the cancel button is the only way out before
        // the flow ends.
        setCancelable(false);

        mContext = getActivity();
        connected = false;
        isPublic = getArguments().getBoolean("isPublic");
        scanResult = getArguments().getParcelable("scanResult");
        // Read before initUI because initUI branches on it to choose the open or the password
        // layout.
        open = WiFiUtils.getWifiCapability(scanResult).equals("open");
        initUI(rootView);

        AnalyticsHelper.sendScreenView("Add password popup");

        return rootView;
    }

    /**
     * Binds the views, sets the texts for the public or private case and installs every listener;
     * for open networks it also starts connecting through okButton.performClick.
     */
    private void initUI(View rootView) {
        openContainer = (LinearLayout) rootView.findViewById(R.id.open_container);
        pskContainer = (LinearLayout) rootView.findViewById(R.id.psk_container);
        addPlace = (LinearLayout) rootView.findViewById(R.id.add_place);
        connectedAwesome = (LinearLayout) rootView.findViewById(R.id.connected_awesome);
        openErrorImage = (ImageView) rootView.findViewById(R.id.open_error_image);
        addPlaceImage = (ImageView) rootView.findViewById(R.id.add_place_icon);
        verifiedCheckImage = (ImageView) rootView.findViewById(R.id.verified_check_image);
        openStatusText = (TextView) rootView.findViewById(R.id.open_text);
        placeAddress = (TextView) rootView.findViewById(R.id.add_place_address);
        openLoading = (ProgressBar) rootView.findViewById(R.id.open_progress);
        password = (EditText) rootView.findViewById(R.id.wifi_password);
        passwordInputLayout = (TextInputLayout) rootView.findViewById(R.id.password_input_layout);
        connectionError = (TextView) rootView.findViewById(R.id.connection_error);
        connecting = (ProgressBar) rootView.findViewById(R.id.hotspot_connecting);
        title = (TextView) rootView.findViewById(R.id.ssid_name);
        userMessage = (TextView) rootView.findViewById(R.id.user_message);
        openNetworkMessage = (TextView) rootView.findViewById(R.id.open_network_message);
        awesomeNetworkType = (TextView) rootView.findViewById(R.id.type_of_network_description);
        showPassword = (CheckBox) rootView.findViewById(R.id.show_password);

        // One shared tint is applied to both spinners, the password one and the open-network one.
        purpleFilter = new PorterDuffColorFilter(Color.parseColor("#BB65A9"), PorterDuff.Mode.SRC_ATOP);
        connecting.getIndeterminateDrawable().setColorFilter(purpleFilter);
        openLoading.getIndeterminateDrawable().setColorFilter(purpleFilter);

        TextView subText = (TextView) rootView.findViewById(R.id.added_subtext);


        if (isPublic) {
            awesomeNetworkType.setText("Added a public network");
            subText.setText(R.string.added_public_network_subtext);
        } else {
            awesomeNetworkType.setText("Added a private network");
            subText.setText(R.string.added_private_network_subtext);
        }

        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means show the password; unchecked restores the class-text password
                // type, which masks it again.
                if (isChecked) {
                    // variation without a text class is not treated as a password, so the text is shown
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Launches the Play Services place picker; its result comes back in onActivityResult. If
        // Play Services is missing or needs repair, only the stack trace is printed and nothing is
        // shown to the user.
        addPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                    Intent intent = intentBuilder.build(getActivity());
                    startActivityForResult(intent, PLACE_PICKER_REQUEST);
                    // For a public add this static flag is set as soon as the picker opens, before
                    // any place is chosen.
                    if (isPublic) {
                        MainActivity.placeAddedBySaviour = true;
                    }
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });

        title.setText(scanResult.SSID);


        okButton = (TextView) rootView.findViewById(R.id.ok_button);
        cancelButton = (TextView) rootView.findViewById(R.id.cancel_button);
        // Dismisses the dialog, and when it sits in a HostActivity also finishes that activity if
        // the user already got past verification: for public adds that means the place step is
        // showing, for private adds that the verified check is showing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
                if (mContext instanceof HostActivity) {

                    if (isPublic) {
                        if (addPlace.getVisibility() == View.VISIBLE) {
                            getActivity().finish();
                        }
                    } else {
                        if (verifiedCheckImage.getVisibility() == View.VISIBLE) {
                            getActivity().finish();
                        }
                    }
                }
            }
        });

        // Three-state handler: if the confirmation screen shows, save and close; else if the
        // verified check shows, switch to the confirmation screen; else start a connection
        // attempt.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (connectedAwesome.getVisibility() == View.VISIBLE) {
                    // user confirmed the added network, save it
                    if (!open) {
                        // Takes the password again from the field, which is never cleared after a
                        // successful connect, before pushing the hotspot.
                        hotSpot.encryptAndStorePassword(password.getText().toString());
                    }
                    // The second argument is true for private networks and false for public ones.
                    FirebaseHelper.pushHotspot(hotSpot, !isPublic);
                    if (!isPublic) {
                        AnalyticsHelper.trackBranchEvent("added_my_network");
                    } else {
                        AnalyticsHelper.trackBranchEvent("added_public_network");
                    }
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                    if (mContext instanceof HostActivity) {
                        getActivity().finish();
                    }
                    // The badge is granted only for a public add that got a place ID from
                    // onActivityResult; a skipped place gives no badge.
                    if (isPublic) {
                        if (hotSpot.getPlaceID() != null) {
                            //add badge for saviour.
                            FirebaseHelper.addBadgeForUser("saviour");
                        }
                    }
                } else if (verifiedCheckImage.getVisibility() == View.VISIBLE) {
                    //user clicks on next btn after verification setup
                    connectedAwesome.setVisibility(View.VISIBLE);
                    // The hotspot is updated only if its SSID is already a key in the app-wide
                    // map; a new SSID is left to the push in the save branch.
                    if (App.hotSpotKeyMap.containsKey(hotSpot.getSsid())) {
                        HotSpotService.updateHotSpot(App.hotSpotKeyMap.get(hotSpot.getSsid()), hotSpot);
                    }
                    // Hides everything but the confirmation screen, so the next tap lands in the
                    // save branch.
                    title.setVisibility(View.GONE);
                    addPlace.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    openContainer.setVisibility(View.GONE);
                    pskContainer.setVisibility(View.GONE);
                    verifiedCheckImage.setVisibility(View.GONE);
                    openNetworkMessage.setVisibility(View.GONE);
                    okButton.setText("Awesome");
                } else {
                    // On M and later a saved secured network cannot be checked with a new
                    // password, so the button sends the user to Wi-Fi settings to forget it;
                    // onResume then switches back to the password view.
                    if (!open && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WiFiUtils.isKnownNetwork(scanResult)) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        Util.toast("Tap on \"" + scanResult.SSID + "\" and select FORGET", mContext);
                        return;
                    }

                    // Puts the UI into its busy state before the asynchronous connect so the user
                    // cannot start a second attempt.
                    setElementsState(false, null);
                    hotSpot = WiFiUtils.getHotspot(scanResult);
                    hotSpot.setTag("public");
                    if (!open)
                        hotSpot.encryptAndStorePassword(password.getText().toString());
                    connect();
                }
            }
        });

        // An open network needs no password, so the OK handler fires at once and drops into the
        // connect branch; OK is then hidden and only cancel stays usable while connecting.
        if (open) {
            pskContainer.setVisibility(View.GONE);
            openContainer.setVisibility(View.VISIBLE);
            okButton.performClick();
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            pskContainer.setVisibility(View.VISIBLE);
            openContainer.setVisibility(View.GONE);
        }

        if (isPublic) {
            userMessage.setText(R.string.add_password_public_rationale);
        } else {
            userMessage.setText(R.string.add_password_my_network_rationale);
        }

        // connected was just reset in onCreateView, so on the first build this is false and
        // isMobileHotspot is not called.
        boolean hotspot = connected && WiFireMaster.isMobileHotspot(mContext);

        // Same known-network check that onResume repeats, so the dialog opens already in its WiFi
        // settings mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (WiFiUtils.isKnownNetwork(scanResult) && !hotspot) {
                passwordInputLayout.setVisibility(View.GONE);
                showPassword.setVisibility(View.GONE);
                okButton.setEnabled(true);
                okButton.setText("WiFi settings");
                userMessage.setText(R.string.marshmallow_verify_password_error);
            }
        }

        // Enables OK only for passwords of 8 or more characters: seven typed characters keep it
        // disabled, the eighth enables it.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < 8) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Called after a valid place is picked; verifiedCheckImage is still visible, so the next OK
     * tap goes to the confirmation branch and not to another connect.
     */
    public void updatePlaceAddress(String name, String address) {
        addPlaceImage.setImageResource(R.drawable.ic_mode_edit_white_48dp);
        placeAddress.setText(name + ", " + address);
        okButton.setText("Add Network");
        userMessage.setText("You've added a place, please press Add Network to proceed");
        okButton.setEnabled(true);
    }

    /**
     * Asks WiFireMaster to connect with the current hotSpot and scan result, reporting through the
     * listener. A setup error arrives as WiFireInitException and is handled by its error code
     * instead.
     */
    private void connect() {
        try {
            WiFireMaster.connectToNetwork(
                    mContext,
                    hotSpot,
                    scanResult,
                    new ConnectionListener() {
                        @Override
                        public void onSuccess() {
                            // A successful connection to a mobile hotspot is turned into an error,
                            // and the input controls are hidden so the user can only cancel.
                            if (WiFireMaster.isMobileHotspot(mContext)) {
                                setElementsState(true, "Mobile hotspots cannot be added to WiFire");
                                connectionError.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                connectionError.setVisibility(View.VISIBLE);
                                password.setVisibility(View.GONE);
                                showPassword.setVisibility(View.GONE);
                                showPassword.setEnabled(false);
                                openNetworkMessage.setVisibility(View.GONE);
                                userMessage.setVisibility(View.GONE);
                            } else {
                                connectionSuccessful();
                            }
                        }

                        // Returns the UI to its idle state with the error text, and clears
                        // connected so the mobile-hotspot checks stay off.
                        @Override
                        public void onFailure(WiFireException e) {
                            connectionError.setVisibility(View.VISIBLE);
                            if (!open)
                                password.setSelection(0, password.getText().length());
                            setElementsState(true, e.getMessage());
                            connected = false;
                        }
                    }
            );
        } catch (WiFireInitException e) {
            e.printStackTrace();
            // When the SDK user is missing it is set again and connect is called again; a second
            // failure to set the user ends with a message instead of another retry.
            if (e.getErrorCode() == ErrorCodes.USER_NOT_SET) {
                // reauthenticate user and then try to connect using sdk
                if (Util.setSdkUser(mContext)) {
                    connect();
                } else {
                    setElementsState(true, "You are not logged into WiFire");
                }
            } else if (e.getErrorCode() == ErrorCodes.WIFI_CHANGE_PERMISSION_DENIED) {
                // Closes the dialog and opens this app's system settings page, where the user must
                // allow changing Wi-Fi connectivity.
                dismiss();

                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(intent);
                Toast.makeText(mContext, "Select Permission manager and set \"Change Wi - Fi connectivity\" to Accept", Toast.LENGTH_LONG).show();
            } else {
                setElementsState(true, "Something seems to have gone wrong");
            }
        }
    }

    /**
     * Runs on first show and again after returning from Wi-Fi settings or the place picker, and
     * switches between the password view and the settings prompt.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        boolean hotspot = connected && WiFireMaster.isMobileHotspot(mContext);

        // Skipped once the confirmation screen or the place step shows, for open networks and
        // below M, so those states are never overwritten on resume.
        if (!hotspot && !open && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && password != null && connectedAwesome.getVisibility() != View.VISIBLE && addPlace.getVisibility() != View.VISIBLE) {
            if (!WiFiUtils.isKnownNetwork(scanResult)) {
                passwordInputLayout.setVisibility(View.VISIBLE);
                showPassword.setVisibility(View.VISIBLE);
                // Leaves OK enabled for a password that is already long enough, matching the text
                // watcher rule.
                if (password.getText().toString().length() < 8) {
                    okButton.setEnabled(false);
                }
                okButton.setText("VERIFY");
                if (isPublic) {
                    userMessage.setText(R.string.add_password_public_rationale);
                } else {
                    userMessage.setText(R.string.add_password_my_network_rationale);
                }
            } else {
                // The network is still saved on the device, so the password view stays hidden and
                // OK keeps opening Wi-Fi settings.
                passwordInputLayout.setVisibility(View.GONE);
                showPassword.setVisibility(View.GONE);
                connectionError.setVisibility(View.GONE);
                okButton.setEnabled(true);
                okButton.setText("WiFi settings");
                userMessage.setText(R.string.marshmallow_verify_password_error);
            }
        }
    }

    /**
     * Tracks the fragment's resumed state: set by onPause and cleared by onResume.
     */
    boolean paused = true;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * state false means busy (connecting) and true means idle after an error; error is shown only
     * when not null. For secured networks, idle also clears the typed password.
     */
    private void setElementsState(boolean state, String error) {
        password.setEnabled(state);
        showPassword.setEnabled(state);
        okButton.setEnabled(state);

        // For open networks OK is never disabled: it is hidden while connecting and shown as Retry
        // afterwards, with cancel always visible.
        if (open) {
            okButton.setEnabled(true);
            if (!state) {
                openLoading.setVisibility(View.VISIBLE);
                openErrorImage.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                openStatusText.setText(R.string.connecting_to_network);
            } else {
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                openLoading.setVisibility(View.GONE);
                openErrorImage.setVisibility(View.VISIBLE);
                okButton.setText(R.string.retry);
                if (error != null)
                    openStatusText.setText(error);
                password.setText("");
            }
        } else {
            if (!state) {
                connecting.setVisibility(View.VISIBLE);
                connectionError.setVisibility(View.GONE);
            } else {
                connectionError.setVisibility(View.VISIBLE);
                connecting.setVisibility(View.GONE);
                if (error != null)
                    connectionError.setText(error);
                password.setText("");
            }
        }
    }

    /**
     * Marks the network as verified and moves on by visibility: private adds go straight to the
     * confirmation screen, public adds show the place step with a Skip button.
     */
    private void connectionSuccessful() {

        verifiedCheckImage.setVisibility(View.VISIBLE);
        openStatusText.setVisibility(View.GONE);
        connected = true;

        // performClick finds verifiedCheckImage visible and connectedAwesome hidden, so it runs
        // the branch that shows the confirmation screen.
        if (!isPublic) {
            okButton.setText("Add Network");
            okButton.setEnabled(true);
            showPassword.setEnabled(false);
            password.setEnabled(false);
            connecting.setVisibility(View.GONE);

            okButton.performClick();
        } else {
            // The place step: tapping Skip also hits the verified branch, and picking a place
            // relabels the button to Add Network.
            connecting.setVisibility(View.GONE);
            addPlace.setVisibility(View.VISIBLE);
            userMessage.setText("The password worked, please tell us where you are by adding a place");
            openContainer.setVisibility(View.GONE);
            okButton.setText("Skip");
            okButton.setEnabled(true);
        }

        // Open networks hid OK while connecting, so it is shown again here. For private adds the
        // confirmation layout is set up directly, and for public adds the Skip label is kept.
        if (open) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
            openNetworkMessage.setVisibility(View.VISIBLE);
            if (!isPublic) {
                openContainer.setVisibility(View.GONE);
                openNetworkMessage.setVisibility(View.GONE);
                connectedAwesome.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                addPlace.setVisibility(View.GONE);
                okButton.setText("Awesome");
                cancelButton.setVisibility(View.GONE);
                openContainer.setVisibility(View.GONE);
                pskContainer.setVisibility(View.GONE);
                verifiedCheckImage.setVisibility(View.GONE);
            } else {
                okButton.setText("Skip");
            }
        }
    }

    /**
     * Accepts a picked place only if Util.distance to its coordinates is under 1000 and its
     * trimmed address has more than 2 characters. An address of "  AB " trims to length 2 and is
     * rejected with a snackbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Place place = PlacePicker.getPlace(mContext, data);
                //A Place object contains details about that place, such as its name, address and phone number.
                if (place != null && place.getId() != null) {
                    LatLng latLng = place.getLatLng();
                    String placeName = (String) place.getName();
                    // latLng is read here before the null check further down, so that check does
                    // not protect this line.
                    if (Util.distance(latLng.latitude, latLng.longitude) < 1000 && place.getAddress() != null && place.getAddress().toString().trim().length() > 2) {
                        String id = place.getId();
                        hotSpot.setPlaceID(id);
                        hotSpot.setPlaceName(placeName);
                        // The coordinates are stored as a two-element list of latitude then
                        // longitude.
                        if (latLng != null) {
                            hotSpot.setL(Util.getFirebaseList(new Double[]{latLng.latitude, latLng.longitude}));
                        }
                        updatePlaceAddress(placeName, place.getAddress().toString());
                    } else {
                        // The rejection message is formatted with the place name.
                        String text = String.format(getString(R.string.wrong_place_added), placeName);
                        Util.snackBar(text, (Activity) mContext, null);
                    }

                }
            } else {
                Util.snackBar(mContext.getString(R.string.something_went_wrong), getActivity(), null);
            }
        }

    }

    /**
     * Overridden with an empty body, so neither this fragment nor its superclass writes anything
     * to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
