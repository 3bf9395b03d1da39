/*
 * Runs the social sign-in step of login, with a Google button and a Facebook button. A click first
 * checks the connection, then hides both buttons behind a progress panel and hands the login off
 * to LoginActivity. Results come back as local "login_update" broadcasts, received between
 * onAttach and onDetach. On success, login either finishes or moves to page 2, depending on
 * whether a phone number is saved. An update changes the progress text, and a failure restores the
 * buttons and shows a snackbar.
 */
package com.zensadex.wildfire.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.utils.Util;

public class LoginProfileFragment extends Fragment {
    /**
     * These views are set in onCreateView and stay null before it runs.
     */
    public LinearLayout facebookLogin;
    public LinearLayout googleLogin;
    public LinearLayout loginProgress;
    TextView progressText;

    /**
     * The "success" and "update" extras both default to false. When success is true, update is
     * ignored, and a broadcast with neither is handled as a failure.
     */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            boolean update = intent.getBooleanExtra("update", false);
            if (success) {
                // getActivity and getContext below need an attached fragment, so a success
                // broadcast arriving after detach is dropped.
                if (isAdded()) {
                    if (loginProgress != null)
                        loginProgress.setVisibility(View.GONE);
                    LoginActivity loginActivity = (LoginActivity) getActivity();
                    // Reads the private "login" preferences file.
                    SharedPreferences loginPrefs = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
                    // A saved phone number means login can finish. Otherwise the flow moves to
                    // the phone number page, 2.
                    String numberText = loginPrefs.getString("phone_number", null);
                    if (numberText != null)
                        loginActivity.loginSuccess();
                    else loginActivity.setCurrentPage(2);
                }
            } else {
                if (update) {
                    // Each update flips the text. If it already shows the creating-account message
                    // it becomes "Almost done…", otherwise it becomes that message, so the two
                    // alternate on repeated updates.
                    if (progressText.getText().toString().trim().equals(getString(R.string.login_creating_account_progress_message)))
                        progressText.setText("Almost done…");
                    else
                        progressText.setText(getString(R.string.login_creating_account_progress_message));
                } else {
                    hideProgress();
                    String message = "Login failed";
                    String error = intent.getStringExtra("error");
                    // For example, an error extra of "timeout" yields "Login failed - timeout",
                    // and without the extra the text stays "Login failed".
                    if (error != null)
                        message += " - " + error;
                    Util.snackBar(message, getActivity(), null);
                }
            }
        }
    };

    public static LoginProfileFragment newInstance() {
        LoginProfileFragment fragment = new LoginProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_profile, container, false);
        facebookLogin = (LinearLayout) rootView.findViewById(R.id.login_facebook);
        googleLogin = (LinearLayout) rootView.findViewById(R.id.login_google);
        loginProgress = (LinearLayout) rootView.findViewById(R.id.login_progress);
        progressText = (TextView) rootView.findViewById(R.id.login_progress_text);

        googleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check comes before showProgress, so when offline the buttons stay visible
                // and no login starts.
                if (!Util.isInternetConnected())
                    Util.snackBar("Please connect to the Internet to log in", getActivity(), null);
                else {
                    // Progress is shown before the hand-off; a failure broadcast later brings the
                    // buttons back through hideProgress.
                    showProgress(getString(R.string.login_google_progress_message));
                    ((LoginActivity) getActivity()).initiateGooglePlusLogin();
                }

            }
        });
        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.isInternetConnected())
                    Util.snackBar("Please connect to the Internet to log in", getActivity(), null);
                else {
                    showProgress(getString(R.string.login_facebook_progress_message));
                    ((LoginActivity) getActivity()).initiateFBLogin();
                }

            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Listens for the "login_update" action, which the receiver's extras describe.
        manager.registerReceiver(loginReceiver, new IntentFilter("login_update"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(loginReceiver);
    }

    /**
     * Hiding both buttons keeps a second login from being started while one is in progress.
     */
    public void showProgress(String message) {
        facebookLogin.setVisibility(View.GONE);
        googleLogin.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        progressText.setText(message);

    }

    public void hideProgress() {
        facebookLogin.setVisibility(View.VISIBLE);
        googleLogin.setVisibility(View.VISIBLE);
        loginProgress.setVisibility(View.GONE);
    }

}
