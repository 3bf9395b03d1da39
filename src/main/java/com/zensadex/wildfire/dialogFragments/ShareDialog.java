/*
 * Shows a sharing dialog that runs in one of two modes, chosen by its arguments: inviting others
 * to the app, or sharing one Wi-Fi network record. Tapping a channel button hides the buttons
 * behind a progress bar, stores the chosen channel in shareType and asks ShareUtils for a link.
 * The link comes back later as a local broadcast. The receivers registered in onAttach then
 * dismiss the dialog and pass the link to share or shareNetwork, which read shareType, hotSpot and
 * fireBaseKey to build the outgoing intent. The receivers are unregistered in onDetach, so these
 * handlers stop getting links once the fragment detaches.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.ShareUtils;
import com.zensadex.wildfire.utils.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * initUI wires the channel buttons, the pro-tip panel and the expiry spinner, and it relies on
 * onCreateView having already set mContext, networkShare and hotSpot.
 */
public class ShareDialog extends DialogFragment {
    final String TAG = "ShareDialog";
    /**
     * networkShare selects network mode over invite mode, and publicNetwork picks the prefix that
     * startNetworkShare adds to fireBaseKey.
     */
    boolean networkShare, publicNetwork;
    /**
     * Channel of the pending share; share reads it when the link arrives and does nothing while it
     * is null.
     */
    ShareUtils.Channel shareType;
    Context mContext;
    HotSpot hotSpot;
    /**
     * Holds the bare key from the arguments until startNetworkShare prefixes it with "hotspots/"
     * or "userNetworks/".
     */
    String fireBaseKey;
    View facebookShare, twitterShare, whatsappShare, mainCardView, proTipContainer, gotIt, dialogFrame;
    TextView mainTitle, mainSubtitle, shareNetworkSsid, shareNetworkPassword;
    Spinner expiry;
    LinearLayout shareContainer;
    Button closeButton, moreButton;
    ProgressBar shareLoading;
    /**
     * Set only in network mode, where the got-it handler writes to it.
     */
    SharedPreferences sp;
    /**
     * Absolute expiry time in epoch milliseconds, picked in the got-it handler; a null is passed
     * unchanged to generateNetworkShareURL.
     */
    Long expiresOn;

    /**
     * Invite-mode instance: with an empty Bundle every argument read in onCreateView falls back to
     * its default, so networkShare and publicNetwork are false.
     */
    public static ShareDialog newInstance() {
        ShareDialog shareDialog = new ShareDialog();
        Bundle args = new Bundle();
        shareDialog.setArguments(args);
        return shareDialog;
    }

    /**
     * Network-mode instance; these keys must match the ones read in onCreateView, and
     * "shareNetwork" set to true is what switches the dialog into network mode.
     */
    public static ShareDialog shareNetworkInstance(HotSpot hotSpot, String key, boolean isPublic) {
        ShareDialog shareDialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putParcelable("hotspot", hotSpot);
        args.putString("firebaseKey", key);
        args.putBoolean("publicNetwork", isPublic);
        args.putBoolean("shareNetwork", true);
        shareDialog.setArguments(args);
        return shareDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme;
        // API 19 and 20 get the Holo translucent-decor theme, anything older gets the plain
        // translucent theme, and API 21 and up get the Material one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            theme = android.R.style.Theme_Translucent_NoTitleBar;
        } else {
            theme = android.R.style.Theme_Material_Light_NoActionBar_TranslucentDecor;
        }

        Dialog dialog = new Dialog(getActivity(), theme);
        // Sizes the window to full width with wrapped height, centred, and dims the content behind
        // it to 70%; assigning flags replaces any flags the window had with FLAG_DIM_BEHIND alone.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7f;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_share, container, false);
        // A window feature must be requested before the dialog gets its content, which
        // DialogFragment sets after onCreateView returns, so this call cannot move to a later
        // callback.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        // A transparent window background lets the layout's own card shapes show without the
        // theme's frame.
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(d);
        mainTitle = (TextView) rootView.findViewById(R.id.share_title);
        mainSubtitle = (TextView) rootView.findViewById(R.id.share_subtitle);
        shareNetworkSsid = (TextView) rootView.findViewById(R.id.share_network_ssid);
        shareNetworkPassword = (TextView) rootView.findViewById(R.id.share_network_password);

        // Read before initUI, which uses mContext for system services, preferences, animations and
        // the package check.
        mContext = getActivity();

        // Both flags and the network fields must be filled before initUI, whose click handlers and
        // visibility choices branch on them.
        networkShare = getArguments().getBoolean("shareNetwork", false);
        publicNetwork = getArguments().getBoolean("publicNetwork", false);
        if (networkShare) {
            hotSpot = getArguments().getParcelable("hotspot");
            fireBaseKey = getArguments().getString("firebaseKey");
            mainTitle.setText("Sharing " + hotSpot.getSsid());
            mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            mainSubtitle.setText("Share networks with your friends securely without revealing passwords");
        }

        initUI(rootView);

        // Cleared after wiring so that no channel is pending until a button is tapped.
        shareType = null;

        return rootView;
    }

    private void initUI(View rootView) {
        mainCardView = rootView.findViewById(R.id.card_view);
        proTipContainer = rootView.findViewById(R.id.tip_container);
        closeButton = (Button) rootView.findViewById(R.id.close_button);
        moreButton = (Button) rootView.findViewById(R.id.share_more);
        shareLoading = (ProgressBar) rootView.findViewById(R.id.share_progress);
        shareContainer = (LinearLayout) rootView.findViewById(R.id.share_container);
        dialogFrame = rootView.findViewById(R.id.dialog_frame);
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // The connected SSID is used only as the label of the invite analytics events; a null
        // becomes an empty string.
        String ssid = wifiManager.getConnectionInfo().getSSID();

        if (ssid == null)
            ssid = "";

        //region Share Initialization
        facebookShare = rootView.findViewById(R.id.facebook_share);
        facebookShare.setBackgroundResource(R.drawable.button_facebook);
        TextView fbShareText = (TextView) facebookShare.findViewById(R.id.share_text);
        ImageView fbShareMediaLogo = (ImageView) facebookShare.findViewById(R.id.share_media_logo);
        fbShareText.setText(R.string.share_facebook);
        fbShareMediaLogo.setImageResource(R.drawable.facebook_logo);

        // Copied to a final local because ssid is reassigned above, and the anonymous listeners
        // below can only capture effectively final variables.
        final String finalSsid = ssid;
        facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In network mode the tap requests a network link; otherwise it requests an invite
                // link and logs an analytics event. The WhatsApp, Twitter and More buttons repeat
                // the same split.
                if (networkShare) {
                    startNetworkShare(ShareUtils.Channel.Facebook);
                } else {
                    startShare(ShareUtils.Channel.Facebook);
                    AnalyticsHelper.trackEvent("Referral", "REF: Connected Facebook share", finalSsid);
                }
            }
        });

        whatsappShare = rootView.findViewById(R.id.whatsapp_share);
        whatsappShare.setBackgroundResource(R.drawable.button_whatsapp);
        TextView waShareText = (TextView) whatsappShare.findViewById(R.id.share_text);
        ImageView waShareMediaLogo = (ImageView) whatsappShare.findViewById(R.id.share_media_logo);
        waShareText.setText(R.string.share_whatsapp);
        waShareMediaLogo.setImageResource(R.drawable.whatsapp_logo);

        whatsappShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkShare) {
                    startNetworkShare(ShareUtils.Channel.Whatsapp);
                } else {
                    startShare(ShareUtils.Channel.Whatsapp);
                    AnalyticsHelper.trackEvent("Referral", "REF: Connected Whatsapp share", finalSsid);
                }
            }
        });

        // The WhatsApp button is removed when its package is absent, so share's WhatsApp branch is
        // normally reached only with the app installed.
        if (!isAppInstalled(mContext, "com.whatsapp")) {
            whatsappShare.setVisibility(View.GONE);
        }

        twitterShare = rootView.findViewById(R.id.twitter_share);
        twitterShare.setBackgroundResource(R.drawable.button_twitter);
        TextView twShareText = (TextView) twitterShare.findViewById(R.id.share_text);
        ImageView twShareMediaLogo = (ImageView) twitterShare.findViewById(R.id.share_media_logo);
        twShareText.setText(R.string.share_twitter);
        twShareMediaLogo.setImageResource(R.drawable.twitter_logo);

        twitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkShare) {
                    startNetworkShare(ShareUtils.Channel.Twitter);
                } else {
                    startShare(ShareUtils.Channel.Twitter);
                    AnalyticsHelper.trackEvent("Referral", "REF: Connected Twitter share", finalSsid);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // In network mode More asks for a network link on the generic channel; in invite mode it
        // calls startBranchShare directly without showing the progress state. In both cases
        // dismiss follows straight after the request.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkShare) {
                    startNetworkShare(ShareUtils.Channel.Other);
                } else {
                    ShareUtils.startBranchShare(mContext, ShareUtils.Feature.invite_share, ShareUtils.Channel.Other);
                    AnalyticsHelper.trackEvent("Referral", "REF: Connected more share", finalSsid);
                }
                dismiss();
            }
        });
        //endregion

        if (networkShare) {
            // Network mode opens on the pro-tip panel with the channel card hidden; the card
            // appears only after got it is tapped.
            sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            proTipContainer.setVisibility(View.VISIBLE);
            mainCardView.setVisibility(View.GONE);
            shareNetworkSsid.setText(hotSpot.getSsid());
            // The password row is hidden when the record has no password.
            if (hotSpot.getPassword() == null) {
                shareNetworkPassword.setVisibility(View.GONE);
            } else {
                shareNetworkPassword.setVisibility(View.VISIBLE);
            }
            expiry = (Spinner) proTipContainer.findViewById(R.id.expiry);

            ArrayAdapter<CharSequence> expiryOptions = ArrayAdapter.createFromResource(mContext,
                    R.array.expiry_options, android.R.layout.simple_spinner_item);
            expiryOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            expiry.setAdapter(expiryOptions);
            // Position 0 is preselected; any position not handled in the got-it switch leaves
            // expiresOn null.
            expiry.setSelection(0);

            gotIt = proTipContainer.findViewById(R.id.got_it);
            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Swaps the tip panel for the card, sliding the card in only if it is not
                    // already visible.
                    proTipContainer.setVisibility(View.GONE);

                    Animation slideRight = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
                    if (mainCardView.getVisibility() != View.VISIBLE) {
                        mainCardView.startAnimation(slideRight);
                        mainCardView.setVisibility(View.VISIBLE);
                    }

                    CheckBox dontShowAgain = (CheckBox) proTipContainer.findViewById(R.id.dont_show_again);
                    // The flag is stored only when the box is checked; an unchecked box writes
                    // nothing and leaves any earlier value in place.
                    if (dontShowAgain.isChecked()) {
                        sp.edit().putBoolean("share_network_tut_learned", true).apply();
                    }
                    // The buttons hide behind the progress bar and Close and More are removed, so
                    // the user waits for the link broadcast.
                    changeUIState(false);
                    closeButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);

                    long currentTime = System.currentTimeMillis();
                    // The spinner position maps to a lifetime added to now: 1 is one hour
                    // (3,600,000 ms), 2 is six hours (21,600,000 ms), 3 is one day, 4 is three
                    // days and 5 is seven days. For example, with now at 1,000,000 ms, position 2
                    // gives 22,600,000.
                    switch (expiry.getSelectedItemPosition()) {
                        case 1:
                            expiresOn = TimeUnit.HOURS.toMillis(1) + currentTime;
                            break;
                        case 2:
                            expiresOn = TimeUnit.HOURS.toMillis(6) + currentTime;
                            break;
                        case 3:
                            expiresOn = TimeUnit.DAYS.toMillis(1) + currentTime;
                            break;
                        case 4:
                            expiresOn = TimeUnit.DAYS.toMillis(3) + currentTime;
                            break;
                        case 5:
                            expiresOn = TimeUnit.DAYS.toMillis(7) + currentTime;
                            break;
                        default:
                            expiresOn = null;
                            break;
                    }
                    // The got-it tap itself starts the share on the generic channel, and
                    // shareNetwork sends the result to the system chooser.
                    startNetworkShare(ShareUtils.Channel.Other);
                }
            });
        } else {
            proTipContainer.setVisibility(View.GONE);
            mainCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the invite link; a missing link shows an error and restores the buttons so the user
     * can pick another channel.
     */
    BroadcastReceiver branchShareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("branchURL");
            try {
                // A broadcast can arrive after the fragment is removed. getString and dismiss need
                // it attached; one that comes after the activity saved its state still closes it.
                if (isAdded()) {
                    if (url != null) {
                        dismissAllowingStateLoss();
                        // share reads shareType, set by the tap that started this request, to
                        // choose the target app.
                        share(url);
                    } else {
                        Util.toast(getString(R.string.something_went_wrong), mContext);
                        changeUIState(true);
                    }
                }
            } catch (IllegalStateException e) {
                // A fragment-state error during a late broadcast is logged here instead of
                // propagating out of the receiver.
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the network link; unlike the invite receiver, a missing link closes the dialog
     * instead of restoring the buttons.
     */
    BroadcastReceiver shareNetworkUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("myNetworkURL");
            try {
                if (isAdded()) {
                    if (url != null) {
                        dismissAllowingStateLoss();
                        shareNetwork(url);
                    } else {
                        Util.toast(getString(R.string.something_went_wrong), mContext);
                        dismissAllowingStateLoss();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both receivers are registered on the activity's local broadcast manager for as long as the
     * fragment is attached; the action strings must match the actions of the link broadcasts.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter("branch_share_url_generated");
        manager.registerReceiver(branchShareReceiver, intentFilter);
        intentFilter = new IntentFilter("branch_share_network_url_generated");
        manager.registerReceiver(shareNetworkUrlReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the same receiver instances that onAttach registered, using the mContext set
        // in onCreateView.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.unregisterReceiver(branchShareReceiver);
        manager.unregisterReceiver(shareNetworkUrlReceiver);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false; any
     * normal return counts as installed.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Builds a tweet web-intent URL with the text as its query and opens it with ACTION_VIEW, so
     * any app or browser that handles that URL can take it.
     */
    public Intent getTwitterIntent(String shareText) {
        String tweetUrl = "https://twitter.com/intent/tweet?text=" + shareText;
        Uri uri = Uri.parse(tweetUrl);
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
        return shareIntent;
    }

    /**
     * Records the channel for share, shows the progress state and requests an invite link; the
     * result arrives through branchShareReceiver.
     */
    private void startShare(ShareUtils.Channel shareType) {
        this.shareType = shareType;
        changeUIState(false);
        ShareUtils.startBranchShare(mContext, ShareUtils.Feature.invite_share, shareType);
    }

    /**
     * Prefixes the key by network type, so a private key "k1" becomes "userNetworks/k1". It then
     * requests a link, and the result arrives through shareNetworkUrlReceiver.
     */
    private void startNetworkShare(ShareUtils.Channel shareType) {
        this.shareType = shareType;
        changeUIState(false);
        if (publicNetwork) {
            fireBaseKey = "hotspots/" + fireBaseKey;
        } else {
            fireBaseKey = "userNetworks/" + fireBaseKey;
        }
        ShareUtils.generateNetworkShareURL(mContext, shareType, hotSpot, fireBaseKey, expiresOn);
    }

    /**
     * Dispatches on shareType; a null channel, or any channel outside the three cases, returns
     * without sharing.
     */
    private void share(String url) {
        String s = getActivity().getString(R.string.app_description) + " ";
        if (shareType != null) {
            switch (shareType) {
                case Whatsapp:
                    // Sends plain text straight to the WhatsApp package; if no activity accepts
                    // it, the user gets a toast instead of an exception.
                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.setPackage("com.whatsapp");
                    String whatsAppShareText = getString(R.string.invite_share_text);
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, whatsAppShareText + url);
                    try {
                        startActivity(whatsappIntent);
                    } catch (ActivityNotFoundException ex) {
                        Util.toast("Whatsapp is not installed on your device", mContext);
                    }
                    break;
                case Twitter:
                    String twitterShareText = getString(R.string.invite_share_text);
                    startActivity(getTwitterIntent(twitterShareText + url));
                    break;
                case Facebook:
                    // Only a stored gender of exactly "female" picks the female image; a missing
                    // value defaults to "male", and any other string also gets the male image.
                    SharedPreferences loginPrefs = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
                    String title = "Come join me on WiFire";

                    String imgUrl;
                    if (loginPrefs.getString("gender", "male").equals("female")) {
                        imgUrl = "https://assets.example/images/female-avatar.png";
                    } else {
                        imgUrl = "https://assets.example/images/male-avatar.png";

                    }

                    // The link content goes to the Facebook SDK's share dialog, which is fully
                    // qualified below because this class has the same simple name.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setImageUrl(Uri.parse(imgUrl))
                            .setContentTitle(title)
                            .setContentDescription(getString(R.string.invite_share_text))
                            .setContentUrl(Uri.parse(url))
                            .build();
                    com.facebook.share.widget.ShareDialog.show(getActivity(), content);
                    break;
            }
        }
    }

    /**
     * Builds the share message, preferring the place name prefixed with "@ " and falling back to
     * the SSID when the record has no place name.
     */
    private void shareNetwork(String url) {
        String name = hotSpot.getPlaceName();
        if (name != null) {
            name = "@ " + name;
        } else {
            name = hotSpot.getSsid();
        }
        String title = "I just connected to free public WiFi " + name + " in a single tap with WiFire! Download the WiFire app to access thousands of WiFi hotspots";
        // Only the private prefix is stripped, so "userNetworks/k1" becomes "k1" for the lookup
        // below, while a public key keeps its "hotspots/" prefix.
        String hotspotKey = fireBaseKey.startsWith("userNetworks/") ? fireBaseKey.replace("userNetworks/", "") : fireBaseKey;
        MyNetworksDB myNetworksDB = new MyNetworksDB(mContext);
        HashMap<HotSpot, String> myNetworks = myNetworksDB.getAllMyNetworks();
        // Uses the personal-network wording when the stripped key is stored as one of the user's
        // own networks (tag "myNetwork").
        boolean ownNetwork = false;
        // Scans every stored entry with no early exit; any match switches on the personal wording.
        for (Map.Entry<HotSpot, String> entry : myNetworks.entrySet())
            if (hotspotKey.equals(entry.getValue()) && "myNetwork".equals(entry.getKey().getTag()))
                ownNetwork = true;
        if (ownNetwork) {
            title = "Hey, I'm sharing my WiFi network " + hotSpot.getSsid() + " with you, so you can connect with one tap when you need to!";
        }
        // The database is closed before the intent goes out and before the dialog is dismissed.
        myNetworksDB.closeDB();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title + " - " + url);
        sendIntent.setType("text/plain");
        // The text goes through a system chooser, so the user picks the target app whatever
        // shareType holds.
        mContext.startActivity(Intent.createChooser(sendIntent, "Sharing " + hotSpot.getSsid()));
        AnalyticsHelper.trackBranchEvent("shared_network");
        dismiss();
    }

    /**
     * show set to true reveals the buttons and hides the progress bar, and false does the reverse.
     * INVISIBLE keeps the button row's space, so the card does not shrink while loading.
     */
    private void changeUIState(boolean show) {
        if (show) {
            shareContainer.setVisibility(View.VISIBLE);
            shareLoading.setVisibility(View.GONE);
        } else {
            shareContainer.setVisibility(View.INVISIBLE);
            shareLoading.setVisibility(View.VISIBLE);
        }
    }
}
