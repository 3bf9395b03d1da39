/*
 * Asks for a new password for the Wi-Fi hotspot in a scan result, connects with it, and on success
 * records the password. On Android M and later, when the network is already known, the dialog
 * instead offers to open the system Wi-Fi settings. Clicking OK locks the inputs, turns Wi-Fi on
 * if needed, and adds the network through WiFiManager. The outcome arrives as a local "wifiState"
 * broadcast, received between onAttach and onDetach. State 0 with a matching SSID stores the
 * password and dismisses; any other state re-enables input with an error.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.utils.WiFiManager;

public class ChangeHotspotPasswordDialog extends DialogFragment {

    MainActivity mainActivity;
    WifiManager wifi;
    ScanResult scanResult;
    /**
     * Rebuilt from the scan result on every OK click; connect and the receiver's SSID check both
     * read it.
     */
    private HotSpot hotspot = null;
    Context mContext;


    TextView description;
    TextView connectionError;
    TextView okButton;
    TextView cancelButton;
    EditText password;
    CheckBox showPassword;
    ProgressBar connecting;

    /**
     * True only from the moment initiateConnection turns Wi-Fi on until the next broadcast that
     * finds Wi-Fi enabled, which then calls connect.
     */
    boolean connectionInitiated = false;
    /**
     * Holds the result of the last addWiFiNetworkV2 call; -1 and -2 select fixed messages in
     * updateUI, and other values go to WiFiUtils.getConnectionError.
     */
    int netID = -1;
    ColorFilter purpleFilter;


    /**
     * The scan result travels as a parcelable fragment argument, and onCreateView reads it back.
     */
    public static ChangeHotspotPasswordDialog newInstance (ScanResult scanResult) {
        ChangeHotspotPasswordDialog changeHotspotPasswordDialog = new ChangeHotspotPasswordDialog();
        Bundle args = new Bundle();
        args.putParcelable("scanResult", scanResult);
        changeHotspotPasswordDialog.setArguments(args);
        return changeHotspotPasswordDialog;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_change_hotspot_password, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable, so back presses and outside touches do nothing; only the
        // cancel button or a state broadcast closes it.
        setCancelable(false);
        scanResult = getArguments().getParcelable("scanResult");

        mContext = getActivity();
        // The host must be MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();

        initUI(rootView);
        return rootView;
    }

    private void initUI (View rootView) {
        description = (TextView) rootView.findViewById(R.id.change_password_description);
        connectionError = (TextView) rootView.findViewById(R.id.connection_error);
        okButton = (TextView) rootView.findViewById(R.id.ok_button);
        cancelButton = (TextView) rootView.findViewById(R.id.cancel_button);
        password = (EditText) rootView.findViewById(R.id.wifi_password);
        showPassword = (CheckBox) rootView.findViewById(R.id.show_password);
        connecting = (ProgressBar) rootView.findViewById(R.id.hotspot_connecting);
        // Tints the indeterminate spinner drawable with a fixed colour.
        purpleFilter = new PorterDuffColorFilter(Color.parseColor("#BB65A9"), PorterDuff.Mode.SRC_ATOP);
        connecting.getIndeterminateDrawable().setColorFilter(purpleFilter);

        // On M and later, a network that is already known gets no password field; OK opens the
        // system Wi-Fi settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WiFiUtils.isKnownNetwork(scanResult)) {
            password.setVisibility(View.GONE);
            showPassword.setVisibility(View.GONE);

            description.setText(getString(R.string.change_hotspot_password_description_m));
            okButton.setText(getString(R.string.change_hotspot_password_button_text_m));
            okButton.setEnabled(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
        } else {
            // In every other case, OK starts a connection attempt, locking the inputs and showing
            // the spinner first.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateUI(false);
                    hotspot = WiFiUtils.getHotspot(scanResult);
                    initiateConnection();
                }
            });
        }


        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // A text class with the visible-password variation shows the text; the
                    // password variation masks it again.
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit, so OK follows the current length both ways: 7 characters
                // disable it and 8 enable it.
                okButton.setEnabled(charSequence.length() >= 8);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // The receiver stays registered for the whole attachment, even before any connection
        // attempt; onDetach removes it.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(wifiStateReceiver, new IntentFilter("wifiState"));
    }

    @Override
    public void onDetach () {
        super.onDetach();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.unregisterReceiver(wifiStateReceiver);
        // Sets MainActivity's updateable flag back to true once the dialog is gone.
        if (mainActivity != null)
            mainActivity.updateable = true;
    }

    @Override
    public void onResume () {
        super.onResume();
        // This is re-evaluated on every resume. If the network is no longer known when the user
        // comes back, for example from the settings screen opened above, the dialog switches to
        // password entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !WiFiUtils.isKnownNetwork(scanResult)) {
            password.setVisibility(View.VISIBLE);
            showPassword.setVisibility(View.VISIBLE);
            description.setText(getString(R.string.change_hotspot_password_description));
            okButton.setText(getString(android.R.string.ok));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateUI(false);
                    hotspot = WiFiUtils.getHotspot(scanResult);
                    initiateConnection();
                }
            });
            // OK starts disabled until the text watcher sees at least 8 characters.
            okButton.setEnabled(false);
        }
    }

    private void initiateConnection () {
        // Turning Wi-Fi on is asynchronous, so in that case connect is deferred to the receiver
        // through connectionInitiated.
        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            connect();
        } else {
            wifi.setWifiEnabled(true);
            connectionInitiated = true;
        }
    }

    private void connect() {
        // Encrypts the typed password onto the hotspot before adding the network. On -1 the
        // password text is selected for retyping and an error is shown. On -2 only the error is
        // shown. Any other id leaves the spinner running until a broadcast arrives.
        hotspot.encryptAndStorePassword(password.getText().toString());
        netID = WiFiManager.addWiFiNetworkV2(hotspot);
        if (netID == -1) {
            password.setSelection(0, password.getText().length());
            updateUI(true);
        } else if(netID == -2) {
            updateUI(true);
        }
    }

    /**
     * When showError is true, the inputs are re-enabled and the message for netID is shown; when
     * false, the inputs are locked and the spinner replaces the message.
     */
    private void updateUI (boolean showError) {
        password.setEnabled(showError);
        showPassword.setEnabled(showError);
        okButton.setEnabled(showError);

        if (showError) {
            connecting.setVisibility(View.INVISIBLE);
            connectionError.setVisibility(View.VISIBLE);
            switch (netID) {
                case -1:
                    connectionError.setText(R.string.failed_to_connect);
                    break;

                case -2:
                    connectionError.setText(R.string.no_signal);
                    break;

                default:
                    connectionError.setText(WiFiUtils.getConnectionError(netID));
                    break;
            }
        } else {
            connecting.setVisibility(View.VISIBLE);
            connectionError.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the typed password on MainActivity and encrypts it into the hotspot from
     * WiFiUtils.getHotspot(). That hotspot becomes the activity's current one and is passed to
     * FirebaseHelper.updateHotspotPassword.
     */
    private void updatePassword() {
        mainActivity.setCurrentPassword(password.getText().toString());
        HotSpot hs = WiFiUtils.getHotspot();
        hs.encryptAndStorePassword(mainActivity.getCurrentPassword());
        mainActivity.currentHotSpot = hs;
        FirebaseHelper.updateHotspotPassword(hs);
    }

    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mContext != null && wifi != null) {
                // A missing "state" extra defaults to 2, which falls into the default branch and
                // shows an error.
                int state =  intent.getIntExtra("state", 2);
                switch (state) {
                    case 0 : {
                        // The password is recorded only when the connected SSID, after formatting,
                        // equals the hotspot's SSID; the home fragment's connectivity errors and
                        // connected SSID are reset first.
                        String ssid = Util.formatSsidText(wifi.getConnectionInfo().getSSID());
                        if (ssid.equals(hotspot.getSsid())) {
                            mainActivity.getHomeFragment().wiFireView.clearConnectivityErrors();
                            mainActivity.getHomeFragment().connectedSsid = null;
                            updatePassword();
                        }
                        // The dialog dismisses whether or not the SSID matched; an
                        // IllegalStateException from dismiss is logged rather than propagated.
                        try {
                            if (isAdded())
                                dismiss();
                        }catch (IllegalStateException e) {
                            Log.e("ChangeHotspotPassword", e.getMessage());
                        }
                        break;
                    }
                    default : {
                        // enable password field for editing
                        password.setSelection(0, password.getText().length());
                        updateUI(true);
                    }
                }
            }

            //connection to given network is already initiated
            if (connectionInitiated && wifi.isWifiEnabled()) {
                // connectionInitiated is set only after initiateConnection assigns wifi. Clearing
                // it before connect keeps a later broadcast from starting a second attempt.
                connectionInitiated = false;
                connect();
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog window first appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
