/*
 * Shows a dialog for one scanned Wi-Fi network, takes a password when it is secured, and tries to
 * join it, or on Android 6 and above, for a network the device already knows, sends the user to
 * Wi-Fi settings. OK runs initiateConnection, which switches Wi-Fi on if needed and lets
 * wifiStateReceiver call connect once it is on. connect adds the network and posts
 * connectionChecker 30 seconds later. Success, reached from the receiver or the checker, sets the
 * shared flag added and hands the hotspot to the host activity and to Firebase. Failure re-enables
 * the form through setElementsState, with an error chosen from netID, and dismissal waits while
 * paused is set.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.UnverifiedActivity;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.enums.QuadrantState;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.utils.WiFiManager;

@Deprecated
public class AddHotSpotDialog extends DialogFragment
{
	LinearLayout openContainer, pskContainer;
	CheckBox showPassword;
	EditText password;
	ScanResult scanResult;
	ProgressBar connecting, openLoading;
	QuadrantState quadrantState;
	TextView connectionError, title, cancelButton, okButton, openStatusText, userMessage;
	WifiManager wifi;
	/**
	 * ID returned by WiFiManager.addWiFiNetworkV2; it stays -1 until connect runs, and
	 * setElementsState and connectionChecker read it to pick the error text or the network to
	 * remove.
	 */
	int netID = -1;
	private HotSpot hotSpot = null;
	Context mContext;
	MainActivity mainActivity;
	UnverifiedActivity unverifiedActivity;
	ColorFilter purpleFilter;
	ImageView openErrorImage;

	/**
	 * open is fixed in initUI from the scan capabilities; connectionInitiated means Wi-Fi was
	 * switched on and connect is still due; added means success was already handled, so neither
	 * the receiver nor the checker handles it again.
	 */
	boolean open = false;
	boolean connectionInitiated = false;
	boolean added = false;
	/**
	 * Starts true and is cleared only in onResume, so a success before the dialog resumes does not
	 * dismiss it.
	 */
	boolean paused = true;
	boolean pushToFirebase = false;
	boolean addToMyNetworks = false;

	/**
	 * The scan result is kept in the arguments so onCreateView can read it back, also after the
	 * fragment is recreated.
	 */
	public static AddHotSpotDialog newInstance(ScanResult scanResult)
	{
		AddHotSpotDialog addHotspotDialog = new AddHotSpotDialog();

		Bundle args = new Bundle();
		args.putParcelable("scanResult", scanResult);

		addHotspotDialog.setArguments(args);

		return addHotspotDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.add_hotspot_card, container, false);

		// The title bar is removed from the dialog window, and the dialog can't be cancelled until
		// initUI makes open networks cancelable.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);

		scanResult = getArguments().getParcelable("scanResult");

		mContext = getActivity();
		// Only a MainActivity host supplies a quadrant state; for other hosts both activity fields
		// stay null, and every use below checks the host type first.
		if(mContext instanceof MainActivity)
		{
			mainActivity = ((MainActivity)getActivity());
			quadrantState = ((MainActivity) getActivity()).getState();
		}
		else if(mContext instanceof UnverifiedActivity)
			unverifiedActivity = ((UnverifiedActivity)getActivity());

		// Both flags read false when absent, which selects the plain connect rationale and, for a
		// MainActivity host, skips the Firebase push.
		pushToFirebase = getArguments().getBoolean("pushToFirebase");
		addToMyNetworks = getArguments().getBoolean("addToMyNetwork");

		initUI(rootView);

		AnalyticsHelper.sendScreenView("Add password popup");

		return rootView;
	}

	/**
	 * Binds views and listeners, then decides open versus secured; open must be set before
	 * performClick, because the OK listener reads it when it runs.
	 */
	private void initUI(View rootView)
	{
		openContainer = (LinearLayout) rootView.findViewById(R.id.open_container);
		pskContainer = (LinearLayout) rootView.findViewById(R.id.psk_container);

		openErrorImage = (ImageView) rootView.findViewById(R.id.open_error_image);
		openStatusText = (TextView) rootView.findViewById(R.id.open_text);
		openLoading = (ProgressBar) rootView.findViewById(R.id.open_progress);

		password = (EditText) rootView.findViewById(R.id.wifi_password);
		connectionError = (TextView) rootView.findViewById(R.id.connection_error);
		connecting = (ProgressBar) rootView.findViewById(R.id.hotspot_connecting);
		title = (TextView) rootView.findViewById(R.id.ssid_name);
		userMessage = (TextView) rootView.findViewById(R.id.user_message);
		showPassword = (CheckBox) rootView.findViewById(R.id.show_password);

		// The same purple tint goes on both spinners' indeterminate drawables.
		purpleFilter = new PorterDuffColorFilter(Color.parseColor("#BB65A9"), PorterDuff.Mode.SRC_ATOP);
		connecting.getIndeterminateDrawable().setColorFilter(purpleFilter);
		openLoading.getIndeterminateDrawable().setColorFilter(purpleFilter);

		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// without the text class bits the password is shown in clear
				if(isChecked)
					password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				else
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});

		title.setText(scanResult.SSID);

		okButton = (TextView) rootView.findViewById(R.id.ok_button);
		cancelButton = (TextView) rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				AddHotSpotDialog.this.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/*
				* Send the user to Wi-Fi settings
				* if the AP is a known network
				* */

				if(!open && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WiFiUtils.isKnownNetwork(scanResult))
				{
					// An open network never takes this branch; a secured known network on Android
					// 6 and above goes to system settings, and onResume refreshes the form on
					// return.
					Intent intent = new Intent("android.settings.WIFI_SETTINGS");
					startActivity(intent);
				}
				else
				{
					// Locks the form and shows the spinner before hotSpot is built and the attempt
					// starts.
					setElementsState(false);

					hotSpot = WiFiUtils.getHotspot(scanResult);
					initiateConnection();
				}
			}
		});

		// The capability text must equal "open" exactly; any other value shows the password form.
		open = WiFiUtils.getWifiCapability(scanResult).equals("open");
		if(open)
		{
			pskContainer.setVisibility(View.GONE);
			openContainer.setVisibility(View.VISIBLE);
			// Clicks OK from code, so an open network starts connecting as soon as the dialog is
			// built; OK is then hidden until a failure shows it as Retry.
			okButton.performClick();
			okButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
		}
		else
		{
			pskContainer.setVisibility(View.VISIBLE);
			openContainer.setVisibility(View.GONE);
		}

		if(pushToFirebase)
			userMessage.setText(R.string.add_password_public_rationale);
		else if(addToMyNetworks)
			userMessage.setText(R.string.add_password_my_network_rationale);
		else
			userMessage.setText(R.string.add_password_connect_rationale);

		// An open network becomes cancelable because its only action is waiting for the automatic
		// attempt.
		if(open)
		{
			setCancelable(true);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WiFiUtils.isKnownNetwork(scanResult))
		{
			/*
			* On Android 6 and above a known network is handled
			* in the Wi-Fi settings instead of the password field
			* */
			password.setVisibility(View.GONE);
			showPassword.setVisibility(View.GONE);
			okButton.setEnabled(true);
			okButton.setText("WiFi settings");
			userMessage.setText(R.string.marshmallow_verify_password_error);
			userMessage.setTextColor(Color.WHITE);
			userMessage.setBackgroundColor(Color.parseColor("#060001"));
		}

		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// For example, 7 characters keep OK disabled and the 8th enables it; this watcher
				// runs only on edits, so onResume applies the same rule again.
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

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		// The receiver hears local "wifiState" broadcasts for as long as the fragment is attached.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
		manager.registerReceiver(wifiStateReceiver, new IntentFilter("wifiState"));
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
		manager.unregisterReceiver(wifiStateReceiver);

		// Gives the host back its updateable flag once the dialog leaves.
		if(mContext instanceof MainActivity && mainActivity != null)
			mainActivity.updateable = true;
	}

	BroadcastReceiver wifiStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			/*
			* There are three things to check here:
			* (1) - Are the activity context and the Wi-Fi manager set?
			* (2) - Is a connection already initiated?
			* (3) - Is the wifi enabled?
			*
			* If the wifi is enabled, then connect to the desired SSID
			* */

			if(mContext == null || wifi==null)
				return;

			// A broadcast without a state extra reads as 2, which falls to default and only
			// reaches the connectionInitiated check below.
			int state = intent.getIntExtra("state", 2);
			Log.d("wifiStateReceiver", String.valueOf(state));

			switch(state)
			{
				// State 0 is the only value acted on: the typed password goes to the host, and
				// success is detected by comparing the connected SSID, formatted by
				// Util.formatSsidText, with the hotspot's SSID.
				case 0:
					if(mContext instanceof MainActivity)
						mainActivity.setCurrentPassword(password.getText().toString());
					else if(mContext instanceof UnverifiedActivity)
						unverifiedActivity.setCurrentPassword(password.getText().toString());

					// Dismissing waits for the chosen network, and is skipped while paused, because a
					// DialogFragment dismissed after its state is saved throws.
					if(added && !paused && isAdded())
						dismiss();

					if(!added)
					{
						// hotSpot is set by the OK click before initiateConnection sets wifi, so
						// the null check at the top keeps this from running before an attempt.
						String connectedWiFiSsid = Util.formatSsidText(wifi.getConnectionInfo().getSSID());
						if(connectedWiFiSsid.equals(hotSpot.getSsid()))
							connectionSuccessful();
					}

					break;

				default:
					break;
			}

			// Runs after the switch for every state; the flag is cleared before connect so a later
			// broadcast can't start a second attempt.
			if(connectionInitiated && wifi.isWifiEnabled())
			{
				connectionInitiated = false;
				connect();
			}
		}
	};

	/*
	* If an attempt is made to connect and Wi-Fi is still not connected to the chosen network
	* after 30 seconds, then the connection must have failed
	* */
	private Runnable connectionChecker = new Runnable()
	{
		@Override
		public void run()
		{
			// Counts the attempt as failed when Wi-Fi is not connected, or when no success is
			// recorded and the connected SSID differs from the hotspot's; otherwise an unrecorded
			// success is handled here, covering a broadcast that never came.
			if(!Util.isWiFiConnected() || !added && !Util.formatSsidText(wifi.getConnectionInfo().getSSID()).equals(hotSpot.getSsid()))
			{
				// not connected, update the UI
				if(isAdded())
				{
					if(open)
						setElementsState(true);
					else
					{
						// Selecting the whole password lets the user type over it at once.
						password.setSelection(0, password.getText().length());
						connectionError.setVisibility(View.VISIBLE);
						setElementsState(true);
					}
				}
				// Only a real network ID is removed; -1 and -2 mean no network was added.
				if(netID > -1)
					WiFiManager.removeNetwork(netID);
			}
			else if(!added)
			{
				connectionSuccessful();
			}
		}
	};

	private void initiateConnection()
	{
		// wifi is first set here, so the receiver ignores broadcasts until the first attempt.
		wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		if(!wifi.isWifiEnabled())
		{
			// Enabling Wi-Fi does not finish at once, so connect is left to wifiStateReceiver,
			// which checks connectionInitiated once Wi-Fi reports enabled.
			wifi.setWifiEnabled(true);
			connectionInitiated = true;
		}
		else
			connect();
	}

	private void connect()
	{
		added = false; // because connect() is also called from within the receiver

		hotSpot.encryptAndStorePassword(password.getText().toString());

		/*
		* netID is the ID of the added network,
		* -1 if the network could not be added
		* and -2 if there is no signal
		* */
		netID = WiFiManager.addWiFiNetworkV2(hotSpot);

		// -1 selects the whole password and shows the error; -2 shows it without selecting; both
		// unlock the form. Any other ID is a pending attempt that connectionChecker judges after
		// 30 seconds (30 * 1000 = 30000 ms).
		if(netID == -1)
		{
			password.setSelection(0, password.getText().length());
			connectionError.setVisibility(View.VISIBLE);
			setElementsState(true);
		}
		else if(netID == -2)
		{
			connectionError.setVisibility(View.VISIBLE);
			setElementsState(true);
		}
		else
		{

			/*
			* After a connection is initiated
			* wait 30 seconds
			*
			* If the connection is unsuccessful
			* then remove the added network
			* and update the UI
			* */

			new Handler().postDelayed(connectionChecker, 30 * 1000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Cleared before the refresh, so a success from now on may dismiss the dialog.
		paused = false;

		// Known-network status is checked again on every resume, since saved networks may have
		// changed in settings meanwhile.
		if(!open && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!WiFiUtils.isKnownNetwork(scanResult))
			{
				password.setVisibility(View.VISIBLE);
				showPassword.setVisibility(View.VISIBLE);
				// OK stays disabled below 8 typed characters or while a connection is attempted.
				okButton.setEnabled(password.isEnabled() && password.getText().length() >= 8);
				okButton.setText(android.R.string.ok);
				// reset the user message
				if(pushToFirebase)
					userMessage.setText(R.string.add_password_public_rationale);
				else if(addToMyNetworks)
					userMessage.setText(R.string.add_password_my_network_rationale);
				else
					userMessage.setText(R.string.add_password_connect_rationale);
				userMessage.setTextColor(Color.parseColor("#060001"));
				userMessage.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				password.setVisibility(View.GONE);
				showPassword.setVisibility(View.GONE);
				okButton.setEnabled(true);
				okButton.setText("WiFi settings");
				userMessage.setText(R.string.marshmallow_verify_password_error);
				userMessage.setTextColor(Color.WHITE);
				userMessage.setBackgroundColor(Color.parseColor("#060001"));
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Read by both dismiss paths, which skip dismissing while it is set.
		paused = true;
	}

	/**
	 * false locks the inputs for an attempt; true unlocks them and maps netID to a message: -2 no
	 * signal, -1 failed to connect, any other value goes to WiFiUtils.getConnectionError and
	 * clears the password. For example, netID 5 after a timeout shows getConnectionError(5) and
	 * empties the field.
	 */
	private void setElementsState(boolean state)
	{
		/*
		* If state is false, then the connection has been initiated
		* If state is true, the attempt has ended and netID tells the error
		* */
		password.setEnabled(state);
		showPassword.setEnabled(state);
		okButton.setEnabled(state);

		if(open)
		{
			// An open network keeps OK enabled, since it serves as Retry and needs no password.
			okButton.setEnabled(true);

			if(!state)
			{
				openLoading.setVisibility(View.VISIBLE);
				openErrorImage.setVisibility(View.GONE);
				okButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				openStatusText.setText(R.string.connecting_to_network);
			}
			else
			{
				okButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);

				openLoading.setVisibility(View.GONE);
				openErrorImage.setVisibility(View.VISIBLE);
				okButton.setText(R.string.retry);

				if(netID == -2)
					openStatusText.setText(R.string.no_signal);
				else if(netID == -1)
					openStatusText.setText(R.string.failed_to_connect);
				else
				{
					openStatusText.setText(WiFiUtils.getConnectionError(netID));
					password.setText("");
					password.setHint("Password");
				}
			}
		}
		else
		{
			if(!state)
			{
				connecting.setVisibility(View.VISIBLE);
				connectionError.setVisibility(View.GONE);
			}
			else
			{
				// INVISIBLE keeps the spinner's space so the layout doesn't shift.
				connecting.setVisibility(View.INVISIBLE);

				if(netID == -2)
					connectionError.setText(R.string.no_signal);
				else if(netID == -1)
					connectionError.setText(R.string.failed_to_connect);
				else
				{
					connectionError.setText(WiFiUtils.getConnectionError(netID));
					password.setText("");
					password.setHint("Password");
				}
			}
		}
	}

	private void connectionSuccessful()
	{
		// Set first so later broadcasts and the timed check don't handle success twice.
		added = true;

		if(mContext instanceof MainActivity)
			mainActivity.setCurrentPassword(password.getText().toString());
		else if(mContext instanceof UnverifiedActivity)
			unverifiedActivity.setCurrentPassword(password.getText().toString());

		// This local hotspot comes from WiFiUtils.getHotspot without the scan result and shadows
		// the field, so all steps below work on it.
		HotSpot hotSpot = WiFiUtils.getHotspot();

		if(mainActivity != null)
			mainActivity.currentHotSpot = hotSpot;

		if(mContext instanceof MainActivity)
		{
			// The host's stored password, set by the receiver or just above, is encrypted onto the
			// hotspot before it is published.
			if(mainActivity.getCurrentPassword() != null)
				hotSpot.encryptAndStorePassword(mainActivity.getCurrentPassword());

			mainActivity.getHomeFragment().connectedSsid = null;

			mainActivity.currentHotSpot = hotSpot;

			WifiInfo wifiInfo = wifi.getConnectionInfo();

			// The place prompt appears only for public sharing and only when the OS reports this
			// SSID as connected; a null SSID skips it.
			if(wifiInfo != null && wifiInfo.getSSID() != null
							&& pushToFirebase
							&& Util.formatSsidText(wifiInfo.getSSID()).equals(hotSpot.getSsid())) // only if the OS reports this SSID as connected
				mainActivity.addPlaceAsker();

			// if the hotspot is to be made public
			if(pushToFirebase)
				FirebaseHelper.pushHotspot(hotSpot, false);
			// if the user adds his own network
			else if(addToMyNetworks)
				FirebaseHelper.pushHotspot(hotSpot, true);
		}
		else if(mContext instanceof UnverifiedActivity)
		{
			if(unverifiedActivity.getCurrentPassword() != null)
				hotSpot.encryptAndStorePassword(unverifiedActivity.getCurrentPassword());
			
			// An UnverifiedActivity host always publishes the hotspot as public, then clears its
			// stored password and closes.
			FirebaseHelper.pushHotspot(hotSpot, false);

			unverifiedActivity.setCurrentPassword(null);
			unverifiedActivity.finish();
		}
		else if(mContext instanceof HostActivity)
		{
			// A HostActivity host takes the password straight from the field and publishes only
			// when adding to its own networks.
			hotSpot.encryptAndStorePassword(password.getText().toString());

			if(addToMyNetworks)
			{
				FirebaseHelper.pushHotspot(hotSpot, true);
			}
		}

		/*
		* Try not to dismiss this dialog if the activity
		* the dialog was attached to has been paused
		* */

		if(!paused && isAdded())
			dismiss();
	}
}
