/*
 * Single-container screen that shows one of six fragments, chosen by the "fragment" string extra
 * on its Intent, and keeps public references to five of them. It also serves the captive flow:
 * given the "performingCaptive" extra, it asks for the SMS permission and, once that is granted
 * with a phone number on file, finishes with result code 39. addMyNetworkDialog opens
 * AddHotSpotDialog in add-to-my-network mode.
 */
package com.zensadex.wildfire;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zensadex.wildfire.dialogFragments.AddHotSpotDialog;
import com.zensadex.wildfire.fragments.AddNetworkSelectionFragment;
import com.zensadex.wildfire.fragments.CaptiveFeedBackFragment;
import com.zensadex.wildfire.fragments.MyNetworksHost;
import com.zensadex.wildfire.fragments.NumberVerificationFragment;
import com.zensadex.wildfire.fragments.SavedLoginViewer;
import com.zensadex.wildfire.fragments.WiFireCredentialFragment;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.Util;

/*
    Host for all the individual fragments in the WiFire app.
*/

public class HostActivity extends AppCompatActivity {

    /**
     * These public fragment fields are set only when onCreate adds that fragment on a fresh start.
     * Otherwise they stay null, including after a recreation.
     */
    public MyNetworksHost myNetworksScreen;

    public AddNetworkSelectionFragment addNetworkSelectionFragment;

    public NumberVerificationFragment numberVerificationFragment;

    public SavedLoginViewer savedLoginViewer;

    public WiFireCredentialFragment wiFireCredentialFragment;

    String mode;
    /**
     * From the "performingCaptive" extra; the SMS permission is then asked for (request 33), and
     * a grant closes this activity.
     */
    boolean performingCaptive = false;

    /**
     * Values of the "fragment" Intent extra that onCreate switches on. Each value selects one
     * fragment for R.id.fragment_container.
     */
    public static final String FRAGMENT_MY_NETWORKS = "my_networks_fragment";
    public static final String FRAGMENT_ADD_NETWORK = "add_network_fragment";
    public static final String FRAGMENT_SAVED_LOGIN = "saved_login_fragment";
    public static final String FRAGMENT_NUMBER_VERIFICATION = "number_verification_fragment";
    public static final String FRAGMENT_FEEDBACK = "feedback_fragment";
    public static final String FRAGMENT_WIFIRE_CREDENTIALS = "wiFire_credential_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);

        mode = getIntent().getStringExtra("fragment");
        performingCaptive = getIntent().getBooleanExtra("performingCaptive", false);
        // The permission is asked for only on a fresh start, so a recreated activity, for example
        // after rotation, does not ask again.
        if (performingCaptive && savedInstanceState == null)
            PermissionsManager.requestPermission(PermissionsManager.PERMISSION_SMS, this);

        String msg = getIntent().getStringExtra("message");
        // On recreation the FragmentManager restores the shown fragment itself, so the switch runs
        // only on a fresh start. A null or unknown mode leaves the container empty.
        if (savedInstanceState == null) {
            if (mode != null) {
                switch (mode) {
                    case FRAGMENT_ADD_NETWORK:
                        boolean isPublic = getIntent().getBooleanExtra("publicNetwork", false);
                        // isPublic comes from the "publicNetwork" extra and is false when the
                        // extra is absent.
                        addNetworkSelectionFragment = AddNetworkSelectionFragment.newInstance(isPublic);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, addNetworkSelectionFragment).commit();

                        // The optional "message" extra is shown as a snackbar over the new screen.
                        if (msg != null)
                            Util.snackBar(msg, HostActivity.this, null);

                        break;

                    case FRAGMENT_MY_NETWORKS:
                        myNetworksScreen = MyNetworksHost.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, myNetworksScreen).commit();
                        break;

                    case FRAGMENT_SAVED_LOGIN:
                        savedLoginViewer = SavedLoginViewer.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, savedLoginViewer).commit();
                        break;

                    case FRAGMENT_NUMBER_VERIFICATION:
                        numberVerificationFragment = NumberVerificationFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, numberVerificationFragment).commit();
                        break;

                    case FRAGMENT_FEEDBACK:
                        // The feedback type arrives as a serializable extra. This fragment is not
                        // kept in a field.
                        CaptiveFeedBackFragment.FeedBackType type = (CaptiveFeedBackFragment.FeedBackType) getIntent().getSerializableExtra("type");
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, CaptiveFeedBackFragment.newInstance(type)).commit();
                        break;

                    case FRAGMENT_WIFIRE_CREDENTIALS:
                        wiFireCredentialFragment = WiFireCredentialFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, wiFireCredentialFragment).commit();
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the SMS request code is handled; any other code is ignored.
        switch (requestCode) {
            case PermissionsManager.PERMISSION_SMS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The captive flow finishes only when a phone number is stored, either
                    // verified or provisional. Without one the activity stays open even though the
                    // permission was granted.
                    if (performingCaptive) {
                        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
                        String phoneNumber = sharedPreferences.getString("phone_number", null);
                        if (phoneNumber == null) {
                            phoneNumber = sharedPreferences.getString("phone_number_temp", null);
                        }

                        if (phoneNumber != null) {
                            // Result code 39 is returned to the caller only on this path.
                            setResult(39);
                            finish();
                        }
                    }

                } else {
                    // A denial, or an empty result from an interrupted request, shows the
                    // rationale instead.
                    String message = getString(R.string.sms_permission_rationale);
                    Util.snackBar(message, HostActivity.this, null);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes this activity instead of navigating to a parent, and
        // super still runs afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * An alias function to call AddMyNetwork dialog from the fragment
     */
    public void addMyNetworkDialog(ScanResult network) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddHotSpotDialog addHotSpotDialog = AddHotSpotDialog.newInstance(network);
            // The arguments Bundle created by newInstance is reused and extended with
            // "addToMyNetwork", so anything newInstance put there is kept alongside the flag.
            Bundle bundle = addHotSpotDialog.getArguments();
            bundle.putBoolean("addToMyNetwork", true);
            addHotSpotDialog.setArguments(bundle);
            // Retaining the instance keeps the dialog object across configuration changes.
            addHotSpotDialog.setRetainInstance(true);
            addHotSpotDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
