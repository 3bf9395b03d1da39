package com.zensadex.wildfire.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.utils.PermissionsManager;

/**
 * Full-screen explanation over the main screen of why WiFire needs location and SMS access. Its
 * button asks for both (request 34) on behalf of the activity, which removes this fragment once
 * they are granted.
 */
public class PermissionFragment extends Fragment {

    public static PermissionFragment newInstance() {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PermissionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_permission, container, false);

        TextView buttonAllow = (TextView) view.findViewById(R.id.permission_allow_button);
        buttonAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asked through the activity, so the result reaches MainActivity.
                PermissionsManager.requestPermission(PermissionsManager.ALL, getActivity());
            }
        });

        return view;
    }
}
