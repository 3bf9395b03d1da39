/*
 * Shows details for one hotspot, given its key, in a cancelable popup hosted by
 * HotSpotMapActivity. The hotspot is read once from Firebase under App.hotSpotBase, and its SSID
 * fills both name fields. If it has a place ID, the place is fetched through the activity's
 * GoogleApiClient, which fills name, address, phone and website and asks PlacePhotoService for
 * photo details. The photo URL comes back as a local broadcast, picked up by a receiver that lives
 * from onAttach to onDetach. The image is loaded with Picasso only when the broadcast's place ID
 * matches the place now shown.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HotSpotMapActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.services.PlacePhotoService;
import com.squareup.picasso.Picasso;

@Deprecated
public class MapHotSpotPopup extends DialogFragment {
    final String TAG = "MapHotSpotPopup";

    /**
     * Firebase child key of the hotspot, taken from the arguments.
     */
    String key;

    HotSpotMapActivity hotSpotMapActivity;

    /**
     * Stays null until a place lookup succeeds; the photo receiver compares its ID against each
     * broadcast.
     */
    HSPlace place;

    Context mContext;

    TextView placeName, ssidName, address, phone, website, peopleCount;
    ImageView placeImage, closeDialog;
    ProgressBar loading;

    public static MapHotSpotPopup newInstance(String hotSpotKey) {
        MapHotSpotPopup fragment = new MapHotSpotPopup();
        Bundle args = new Bundle();
        args.putString("hotSpotKey", hotSpotKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_hotspot_popup, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        key = getArguments().getString("hotSpotKey");

        mContext = getActivity();
        // The popup relies on this activity's GoogleApiClient for place lookups.
        hotSpotMapActivity = ((HotSpotMapActivity) mContext);

        initUI(rootView);

        // fetch data from firebase
        DatabaseReference fireBaseRef = App.hotSpotBase.child(key);

        // A single-value listener reads the hotspot once; later changes in the database don't
        // update the popup.
        fireBaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The spinner is hidden as soon as data arrives, even if the hotspot is missing;
                // on cancel it stays visible.
                loading.setVisibility(View.GONE);

                HotSpot hotSpot = dataSnapshot.getValue(HotSpot.class);
                // A hotspot removed from the database leaves nothing to show.
                if (hotSpot == null)
                    return;
                // The place name shows the SSID until a place lookup replaces it.
                placeName.setText(hotSpot.getSsid());
                ssidName.setText(hotSpot.getSsid());

                if (hotSpot.getPlaceID() != null) {
                    getPlaceById(hotSpot.getPlaceID());
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.d(TAG, firebaseError.getMessage());
            }
        });

        return rootView;
    }

    private void initUI(View rootView) {
        placeName = (TextView) rootView.findViewById(R.id.popup_place_name);
        ssidName = (TextView) rootView.findViewById(R.id.popup_ssid_name);
        peopleCount = (TextView) rootView.findViewById(R.id.popup_people_count);
        loading = (ProgressBar) rootView.findViewById(R.id.popup_loading);
        placeImage = (ImageView) rootView.findViewById(R.id.popup_place_image);
        closeDialog = (ImageView) rootView.findViewById(R.id.popup_close);
        address = (TextView) rootView.findViewById(R.id.place_address);
        phone = (TextView) rootView.findViewById(R.id.place_phone);
        website = (TextView) rootView.findViewById(R.id.place_website);

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Receives the photo URL for a place; isAdded drops broadcasts that come after the popup has
     * closed.
     */
    BroadcastReceiver placeImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String placeId = intent.getStringExtra("placeID");
                String url = intent.getStringExtra("url");

                // A stale broadcast is ignored: with place "A" on screen, a URL for "B" is not
                // loaded.
                if (placeImage != null && place != null && place.getId().equals(placeId)) {
                    Picasso.with(context).load(url).placeholder(R.drawable.location_placeholder_small)
                            .error(R.drawable.location_placeholder_small).into(placeImage);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach through mContext, the same activity, so
        // each attach is paired with one unregister. The photo URL comes as a local broadcast.
        LocalBroadcastManager.getInstance(activity).registerReceiver(placeImageReceiver, new IntentFilter("place_photo_url"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(placeImageReceiver);
    }

    public void getPlaceById(final String placeId) {
        // Clearing place first means no photo can match while a new lookup is still running.
        place = null;

        PendingResult<PlaceBuffer> pendingResult = Places.GeoDataApi.getPlaceById(hotSpotMapActivity.mGoogleApiClient, placeId);

        pendingResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                // On success only the first result of the buffer is used.
                if (places.getStatus().isSuccess()) {
                    final Place myPlace = places.get(0);
                    Log.i("getPlaceById", "Place found: " + myPlace.getName());

                    // prep work for deciding what the views display
                    place = new HSPlace();
                    place.setName(myPlace.getName());
                    place.setAddress(myPlace.getAddress());
                    place.setId(placeId);
                    place.setPhone(myPlace.getPhoneNumber());
                    place.setWebsite(myPlace.getWebsiteUri());
                    place.setLatLng(myPlace.getLatLng());

                    // The photo request is sent after place is set, so the ID check in the
                    // receiver can match when the URL arrives.
                    PlacePhotoService.getPlaceDetails(mContext, placeId, false);

                    placeName.setText(place.getName());

                    // Each optional field is shown only when the place has it; otherwise its view
                    // keeps the layout's default visibility.
                    if (place.getAddress() != null) {
                        address.setVisibility(View.VISIBLE);
                        address.setText(place.getAddress());
                    }

                    if (place.getPhone() != null) {
                        phone.setVisibility(View.VISIBLE);
                        phone.setText(place.getPhone());
                    }

                    if (place.getWebsite() != null) {
                        website.setVisibility(View.VISIBLE);
                        website.setText(place.getWebsite());
                    }
                } else {
                    Log.i("getPlaceById", "Un-successful");
                }

                // The buffer is released in both branches, after the needed values were copied
                // into place, since a Place from the buffer is valid only until release.
                places.release();
            }
        });

    }
}
