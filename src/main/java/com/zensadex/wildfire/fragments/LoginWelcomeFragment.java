/*
 * Inflates the welcome layout and wires its start button to move the host activity's pager to
 * another page.
 */
package com.zensadex.wildfire.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.R;

/**
 * Page 1 of the login flow: a welcome, and a button on to the phone number page.
 */
public class LoginWelcomeFragment extends Fragment {

    /**
     * The arguments bundle is empty, because this page needs no input.
     */
    public static LoginWelcomeFragment newInstance() {
        LoginWelcomeFragment fragment = new LoginWelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginWelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_welcome, container, false);

        TextView buttonStart = (TextView) view.findViewById(R.id.welcome_start_button);
        // The click casts the host to LoginActivity, so this fragment only works inside that
        // activity and calls setCurrentPage(2) there.
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).setCurrentPage(2);
            }
        });

        return view;
    }
}
