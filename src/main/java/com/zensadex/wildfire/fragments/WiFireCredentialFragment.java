/*
 * Shows the user's WiFire login ID and password, with copy, show/hide and reset actions.
 * onCreateView installs the toolbar on the HostActivity, fills the ID from WiFireMaster when
 * WiFire has a user set, and asks for the password with this fragment as the
 * RadiusPasswordListener. onPasswordFetched handles both that first fetch and the result of a
 * reset, telling them apart by the reset flag that the reset button sets. globalPassword holds the
 * plain text and globalPasswordHidden a mask of asterisks; managePasswordState toggles the
 * TextView between the two.
 */
package com.zensadex.wildfire.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.RadiusPasswordListener;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.utils.Util;

public class WiFireCredentialFragment extends Fragment implements RadiusPasswordListener {

    Context mContext;
    ImageView copyTextID, copyTextPassword;
    TextView userID;
    TextView password, resetPassword;
    /**
     * Both stay null until a fetch or a reset returns a non-null password.
     */
    String globalPassword, globalPasswordHidden;
    RadiusPasswordListener passwordListener;
    ProgressBar progressBar;
    /**
     * True only between a reset click and its callback; it decides which branch onPasswordFetched
     * takes.
     */
    boolean reset = false;

    public static WiFireCredentialFragment newInstance() {
        WiFireCredentialFragment fragment = new WiFireCredentialFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public WiFireCredentialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate and used later for the WiFireMaster calls and the clipboard service.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifire_credentials, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_wifireX);
        // The cast requires the host to be a HostActivity; getSupportActionBar returns the toolbar
        // just installed.
        HostActivity hostActivity = (HostActivity) getActivity();
        hostActivity.setSupportActionBar(toolbar);
        hostActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hostActivity.getSupportActionBar().setTitle("WiFireX Login");

        userID = (TextView) rootView.findViewById(R.id.user_name);
        password = (TextView) rootView.findViewById(R.id.password);
        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility, 0);

        copyTextID = (ImageView) rootView.findViewById(R.id.copy_userid);
        copyTextPassword = (ImageView) rootView.findViewById(R.id.copy_password);
        resetPassword = (TextView) rootView.findViewById(R.id.reset_password);
        progressBar = (ProgressBar) rootView.findViewById(R.id.reset_progress_bar);
        passwordListener = this;

        // The placeholder dash and the disabled copy icon stay until an ID is found below.
        userID.setText(" "+getString(R.string.long_dash)+" ");
        copyTextID.setEnabled(false);

        try {
            if (WiFire.getInstance().isUserSet()) {
                String id = WiFireMaster.getWiFireUserId(mContext);
                if (id != null) {
                    userID.setText(id);
                    copyTextID.setEnabled(true);
                    // The password arrives later through onPasswordFetched, with the reset flag
                    // still false.
                    WiFireMaster.getWiFirePassword(mContext, this);
                } else {
                    Util.snackBar("Unable to retrieve credentials", getActivity(), null);
                }
            } else {
                // With no user set, reset is disabled, so no reset callback can follow.
                resetPassword.setEnabled(false);
                Util.snackBar(mContext.getString(R.string.something_went_wrong), getActivity(), null);
            }
        } catch (WiFireException e) {
            Util.snackBar("Unable to retrieve credentials", getActivity(), null);
        }

        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                managePasswordState();
            }
        });

        copyTextID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                copyText(userID.getText().toString());
                Util.snackBar("User ID copied to clipboard", getActivity(), null);

            }
        });

        copyTextPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the plain password even while the masked form is displayed.
                copyText(globalPassword);
                Util.snackBar("Password copied to clipboard", getActivity(), null);
            }
        });

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and the progress bar visible until onPasswordFetched
                // clears them, which blocks a second reset while one is pending.
                view.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                reset = true;
                WiFireMaster.resetWiFirePassword(mContext, passwordListener);


            }
        });

        return rootView;
    }

    private void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("wiFire", text);
        clipboard.setPrimaryClip(clip);
    }

    // toggles between the masked and the plain password
    private void managePasswordState() {

        // The current state is read from the displayed text. For "ab12" the mask is "****": while
        // "****" is shown, a tap shows "ab12" with the visibility-off icon, and the next tap masks
        // it again.
        if (password.getText().toString().equals(globalPasswordHidden)) {
            password.setText(globalPassword);
            password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off, 0);
        } else {
            password.setText(globalPasswordHidden);
            password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility, 0);
        }
    }

    @Override
    public void onPasswordFetched(String fetchedPassword) {

        // Results that arrive after the fragment has left its activity are dropped, since the
        // views and the snackbar host are no longer usable.
        if (getActivity() == null || !isAdded())
            return;
        if (reset) {
            reset = false;
            progressBar.setVisibility(View.INVISIBLE);
            resetPassword.setEnabled(true);

            if (fetchedPassword != null) {

                globalPassword = fetchedPassword;
                // replaceAll treats "." as a regex matching any character except line terminators,
                // so "pa55" becomes "****".
                globalPasswordHidden = fetchedPassword.replaceAll(".", "*");
                // After a reset the new password is shown in plain text, with the icon set so that
                // the next tap masks it.
                password.setText(globalPassword);
                password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off, 0);
                copyTextPassword.setEnabled(true);
                Util.snackBar("Your password was reset successfully", getActivity(), null);
            } else {
                // On a null result the stored passwords and the displayed text are left as they
                // were.
                Util.snackBar("Password reset failed. Older password is still applicable.", getActivity(), null);
            }
        } else {
            if (fetchedPassword != null) {
                globalPassword = fetchedPassword;
                globalPasswordHidden = fetchedPassword.replaceAll(".", "*");
                // The first fetch shows the masked form, matching the visibility icon set in
                // onCreateView.
                password.setText(globalPasswordHidden);
                copyTextPassword.setEnabled(true);
            } else {
                // The ID field keeps any value already shown; only the password returns to the
                // placeholder dash.
                password.setText(" "+getString(R.string.long_dash)+" ");
                copyTextPassword.setEnabled(false);
                Util.snackBar("Unable to retrieve credentials", getActivity(), null);
            }
        }
    }
}
