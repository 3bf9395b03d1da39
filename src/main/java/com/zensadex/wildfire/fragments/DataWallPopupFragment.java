package com.zensadex.wildfire.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;

/**
 * One-time popup over the main screen, shown after the first login, on how WiFire saves mobile
 * data. Closing it (or back) removes it through MainActivity.
 */
public class DataWallPopupFragment extends Fragment {

    public DataWallPopupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_data_wall_popup, container, false);

        TextView buttonClose = (TextView) view.findViewById(R.id.data_wall_close_button);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).removeDataWallPopUpFragment();
            }
        });

        return view;
    }
}
