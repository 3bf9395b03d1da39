/*
 * Builds the settings screen in onCreate: a switch kept in step with a boolean in the default
 * shared preferences, two rows that start other activities, and a log-out row whose confirmation
 * dialog sets the result and closes the screen. The up arrow also closes it, leaving the result
 * unset.
 */
package com.zensadex.wildfire;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Settings, opened from the main menu for request 910: the "free Wi-Fi nearby" notifications
 * (default preference "show_hotspot_notifications"), the saved network logins, the tutorial, and
 * log out, which returns result 911 so that MainActivity logs the user out.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a log-out from
     * the screen simply being closed.
     */
    public static final int RESULT_LOGGED_OUT = 911;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Final so the switch listener can capture it.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SwitchCompat notificationSwitch = (SwitchCompat) findViewById(R.id.settings_notifications_switch);
        // An unset preference reads as true, so notifications start on. The state is set before
        // the listener is attached, so this line writes nothing back.
        notificationSwitch.setChecked(sp.getBoolean("show_hotspot_notifications", true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Each toggle is saved at once; apply() writes in the background and reports no
                // failure.
                sp.edit().putBoolean("show_hotspot_notifications", checked).apply();
            }
        });

        TextView savedLogins = (TextView) findViewById(R.id.settings_saved_logins);
        savedLogins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen stays beneath the saved logins and the tutorial, so going back
                // returns here.
                startActivity(new Intent(SettingsActivity.this, HostActivity.class)
                        .putExtra("fragment", HostActivity.FRAGMENT_SAVED_LOGIN));
            }
        });

        TextView tutorial = (TextView) findViewById(R.id.settings_tutorial);
        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, TutorialActivity.class));
            }
        });

        TextView logout = (TextView) findViewById(R.id.settings_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.settings_logout_confirm)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The result has to be set before finish() for the caller to
                                // receive it in onActivityResult; the No button's null listener
                                // just dismisses the dialog.
                                setResult(RESULT_LOGGED_OUT);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity.
        if (item.getItemId() == android.R.id.home)
            finish();

        // finish() does not end this call; the super method still runs and its value is returned.
        return super.onOptionsItemSelected(item);
    }
}
