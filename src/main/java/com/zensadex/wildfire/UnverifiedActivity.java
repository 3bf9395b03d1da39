package com.zensadex.wildfire;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zensadex.wildfire.dialogFragments.AddHotSpotDialog;
import com.zensadex.wildfire.fragments.WiFiScannerFragment;

/**
 * Lists the networks in range that WiFire does not know yet (WiFiScannerFragment). Picking one
 * and entering its password adds it as a public hotspot; the dialog then closes this activity.
 */
public class UnverifiedActivity extends AppCompatActivity {

    public WiFiScannerFragment wiFiScannerFragment;
    /**
     * The password typed in the add dialog, kept until the network it was typed for is added.
     */
    private String currentPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Unverified networks");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            wiFiScannerFragment = WiFiScannerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, wiFiScannerFragment).commit();
        } else {
            wiFiScannerFragment = (WiFiScannerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Opens the password dialog for a network, to be pushed as a public hotspot.
     */
    public void addHotspotDialog(ScanResult wifiNetwork) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddHotSpotDialog addHotspotDialog = AddHotSpotDialog.newInstance(wifiNetwork);
            Bundle args = addHotspotDialog.getArguments();
            args.putBoolean("pushToFirebase", true);
            addHotspotDialog.setArguments(args);
            addHotspotDialog.setRetainInstance(true);
            addHotspotDialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    @Override
    public void onBackPressed() {
        // The first back closes the network popup, if it is open.
        if (wiFiScannerFragment == null || wiFiScannerFragment.superBackPress())
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
