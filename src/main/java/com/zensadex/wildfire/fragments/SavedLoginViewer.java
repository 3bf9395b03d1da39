/*
 * Lists recorded network logins from RecordedLoginDB in a RecyclerView with its own toolbar.
 * deleteItem asks for confirmation, then removes the entry from the list, the adapter, Firebase
 * and the local database, and shows the error text once the list is empty. The fragment holds one
 * database helper, opened for each created view and closed in onDetach.
 */
package com.zensadex.wildfire.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.adapters.SavedUserLoginAdapter;
import com.zensadex.wildfire.databaseHelper.RecordedLoginDB;
import com.zensadex.wildfire.models.RecordedLoginItem;
import com.zensadex.wildfire.utils.FirebaseHelper;

import java.util.ArrayList;

public class SavedLoginViewer extends Fragment {
    /**
     * Loaded from the database in onCreateView and handed to the adapter. deleteItem looks up and
     * removes entries in it by position.
     */
    ArrayList<RecordedLoginItem> items;
    SavedUserLoginAdapter adapter;
    Context mContext;
    TextView errorText;
    RecordedLoginDB recordedLoginDB;

    private RecyclerView networkList;
    private RecyclerView.LayoutManager mLayoutManager;

    public static SavedLoginViewer newInstance() {
        SavedLoginViewer fragment = new SavedLoginViewer();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SavedLoginViewer() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved_login_viewer, container, false);
        mContext = getActivity();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.saved_login_toolbar);
        // The host must be HostActivity. The fragment's toolbar becomes the action bar with an up
        // arrow and the saved-logins title.
        HostActivity hostActivity = (HostActivity) getActivity();
        hostActivity.setSupportActionBar(toolbar);
        hostActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hostActivity.getSupportActionBar().setTitle(mContext.getString(R.string.saved_network_logins));

        // A recreated view closes the helper opened by the earlier one.
        if (recordedLoginDB != null) recordedLoginDB.closeDB();
        recordedLoginDB = new RecordedLoginDB(mContext);
        // The list is read once each time the view is created and is not reloaded afterwards.
        items = recordedLoginDB.getAllNetworks();
        adapter = new SavedUserLoginAdapter(mContext, items);
        networkList = (RecyclerView) rootView.findViewById(R.id.saved_login_list);
        errorText = (TextView) rootView.findViewById(R.id.error_text);
        mLayoutManager = new LinearLayoutManager(mContext);
        networkList.setLayoutManager(mLayoutManager);
        networkList.setAdapter(adapter);
        showErrorText();
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (recordedLoginDB != null) recordedLoginDB.closeDB();
    }

    /**
     * index must be a valid position in items. Nothing changes unless the user confirms, and the
     * item is captured first so its SSID stays available after removal from the list.
     */
    public void deleteItem(final int index) {
        final RecordedLoginItem item = items.get(index);
        new AlertDialog.Builder(mContext)
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete login record for " + item.getSsid() + " network?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After the list and adapter are updated, the empty-state text is
                        // refreshed, and the login is deleted by SSID from both Firebase and the
                        // local database.
                        items.remove(index);
                        adapter.notifyItemRemoved(index);
                        showErrorText();
                        FirebaseHelper.deleteRecordedLogin(item.getSsid());
                        recordedLoginDB.removeLogin(item.getSsid());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    private void showErrorText() {
        // An empty list, for example after deleting the last entry, shows the error text in place
        // of the list.
        if (items.size() < 1)
            errorText.setVisibility(View.VISIBLE);
        else
            errorText.setVisibility(View.GONE);
    }
}
