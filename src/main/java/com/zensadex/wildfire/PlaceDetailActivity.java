/*
 * Shows one place's details and lets the user re-link the current hotspot to another place.
 * onCreate builds a GoogleApiClient with the Places geo data API, reads the place ID and hotspot
 * from the intent, and starts getPlaceById. That lookup copies the Place into an HSPlace, hands it
 * to the adapter and the toolbars via setPlace, and then calls PlacePhotoService.
 * placeImageReceiver is registered only between onStart and onStop, and loads a photo URL from a
 * "place_photo_url" local broadcast whose place ID matches. The menu can dial the place, open its
 * website, or launch the place picker, whose result (request code 905) updates the hotspot through
 * HotSpotService and reloads the screen.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.adapters.BusinessPageRecyclerAdapter;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.models.OfferItem;
import com.zensadex.wildfire.services.PlacePhotoService;
import com.zensadex.wildfire.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PlaceDetailActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Starts as the "placeID" extra and is replaced when the picker returns an accepted place;
     * placeImageReceiver compares broadcasts against it.
     */
    public String currentPlaceID;
    public String currentPlaceName;
    public GoogleApiClient mGoogleApiClient;

    ArrayList<OfferItem> offerItemArrayList = new ArrayList<>();
    BusinessPageRecyclerAdapter businessPageRecyclerAdapter;
    RecyclerView recyclerView;
    AppBarLayout appbarLayout;
    CollapsingToolbarLayout collapsingToolbar;
    SwipeRefreshLayout swipeRefreshLayout;
    ActionBar actionBar;
    TextView errorMessage;
    ProgressBar ruleSyncProgressBar;
    ImageView placeImage;
    Context mContext;
    /**
     * Null when the intent carries no "currentHotspot" extra; the picker handling checks for that
     * before each use.
     */
    HotSpot currentHotSpot;
    /**
     * Stays null until the first successful lookup, so the call and website menu items fall back
     * to a snackbar before then.
     */
    HSPlace currentPlace;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail);
        errorMessage = (TextView) findViewById(R.id.error_message);
        ruleSyncProgressBar = (ProgressBar) findViewById(R.id.rule_sync_progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only clears the spinner; nothing is reloaded.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        mContext = this;
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        // Connects only when the client is neither connecting nor connected.
        if (!mGoogleApiClient.isConnecting()) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        currentPlaceID = getIntent().getStringExtra("placeID");
        currentHotSpot = getIntent().getParcelableExtra("currentHotspot");

        initUI();
        // The lookup is asynchronous; its callback calls setPlace, which uses the adapter created
        // just below.
        getPlaceById(currentPlaceID);

        businessPageRecyclerAdapter = new BusinessPageRecyclerAdapter(getSupportFragmentManager(), this, offerItemArrayList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(businessPageRecyclerAdapter);
    }

    /**
     * Assigns recyclerView and actionBar, which onCreate and setPlace use later, so it must run
     * before either.
     */
    private void initUI() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        placeImage = (ImageView) findViewById(R.id.place_image);
        appbarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.place_detail_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Titles stay blank until setPlace supplies the place name.
        actionBar.setTitle("");
        actionBar.setSubtitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case breaks and then still returns through the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.call:
                if (currentPlace != null && currentPlace.getPhone() != null) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentPlace.getPhone()));
                    startActivity(intent);
                } else
                    Util.snackBar("Phone Number not available", this, null);

                break;

            case R.id.change_place:
                try {
                    PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                    // The picker's result comes back to onActivityResult under request code 905.
                    Intent placePickerIntent = intentBuilder.build((Activity) mContext);
                    ((Activity) mContext).startActivityForResult(placePickerIntent, 905);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    // Play services errors are only logged; the user sees no message.
                    e.printStackTrace();
                }
                break;

            case R.id.website:
                if (currentPlace != null && currentPlace.getWebsite() != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(currentPlace.getWebsite()));
                    startActivity(i);
                } else
                    Util.snackBar("Website not available", this, null);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the place and shows its name on both the action bar and the collapsing toolbar.
     */
    private void setPlace(HSPlace p) {
        this.currentPlace = p;
        businessPageRecyclerAdapter.setPlaceDetails(p);

        if (actionBar != null)
            actionBar.setTitle(p.getName());
        collapsingToolbar.setTitle(p.getName());
    }

    public void getPlaceById(final String placeID) {
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeID);

        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(@NonNull PlaceBuffer places) {
                // The status is checked before any item is read from the buffer.
                if (places != null && places.getStatus().isSuccess()) {

                    Place myPlace = null;
                    try {
                        // The first buffer entry is taken as the place; if reading it throws
                        // IllegalStateException, myPlace stays null and the block below is
                        // skipped.
                        myPlace = places.get(0);
                    } catch (IllegalStateException e) {
                        Log.i("getPlaceById", "Un-successful");
                        Util.toast(getString(R.string.something_went_wrong), mContext);
                        e.printStackTrace();
                        // Released here because the found-place path below, which does its own
                        // release, will not run.
                        places.release();
                    }

                    if (myPlace != null) {
                        Log.i("getPlaceById", "Place found: " + myPlace.getName());

                        HSPlace p = new HSPlace();
                        // Place.getName returns a CharSequence, hence the cast.
                        currentPlaceName = (String) myPlace.getName();
                        p.setName(myPlace.getName());
                        p.setAddress(myPlace.getAddress());
                        p.setId(placeID);
                        p.setPhone(myPlace.getPhoneNumber());
                        p.setWebsite(myPlace.getWebsiteUri());
                        p.setLatLng(myPlace.getLatLng());

                        // Released only after every field has been copied out of myPlace.
                        places.release();

                        setPlace(p);

                        // The header image is filled later by placeImageReceiver when a broadcast
                        // for this place ID arrives.
                        PlacePhotoService.getPlaceDetails(mContext, placeID, false);
                    }
                } else {
                    Log.i("getPlaceById", "Un-successful");
                    // The buffer is released even when its status is not a success.
                    if (places != null)
                        places.release();
                }
            }
        });
    }

    /**
     * The connection callbacks only log; getPlaceById does not wait for onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("GoogleApiClient", "Connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("GoogleApiClient", "Suspended " + String.valueOf(i));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("GoogleApiClient", "Failed " + connectionResult);
    }

    /**
     * Ignores broadcasts for other places; for example, after the picker changes currentPlaceID,
     * photos still arriving for the old ID are dropped. The placeholder shows while loading and on
     * error.
     */
    BroadcastReceiver placeImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String placeId = intent.getStringExtra("placeID");
            String url = intent.getStringExtra("url");

            if (currentPlaceID.equals(placeId))
                Picasso.with(mContext).
                        load(url).
                        fit().centerCrop().
                        placeholder(R.drawable.location_placeholder_small).
                        error(R.drawable.location_placeholder_small)
                        .into(placeImage);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is caught here.
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(placeImageReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action placeImageReceiver listens for.
        IntentFilter placePhotoFilter = new IntentFilter("place_photo_url");

        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.registerReceiver(placeImageReceiver, placePhotoFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Matches the request code used when the picker was launched.
        if (requestCode == 905) {
            if (resultCode == RESULT_OK && intent != null) {
                Place place = PlacePicker.getPlace(mContext, intent);
                if (place != null && place.getId() != null) {
                    LatLng l = place.getLatLng();
                    String placeName = (String) place.getName();
                    // A pick is accepted only when Util.distance for its coordinates is below 1000
                    // and its trimmed address has more than two characters; for example, an
                    // address of "NY" is rejected with a snackbar.
                    if (Util.distance(l.latitude, l.longitude) < 1000 && place.getAddress() != null && place.getAddress().toString().trim().length() > 2) {
                        String id = place.getId();

                        // The hotspot's place ID, name and coordinates are updated before it is
                        // sent to HotSpotService.
                        if (currentHotSpot != null)
                            currentHotSpot.setPlaceID(id);
                        currentPlaceID = id;

                        if (currentHotSpot != null)
                            currentHotSpot.setPlaceName(placeName);

                        if (l != null && currentHotSpot != null) {
                            // Coordinates are passed in latitude, longitude order.
                            currentHotSpot.setL(Util.getFirebaseList(new Double[]{l.latitude, l.longitude}));
                        }
                        if (!HotSpotService.isServiceRunning()) {
                            startService(new Intent(this, HotSpotService.class));
                        }

                        // With no hotspot, ssid is null and the lookup below uses a null key.
                        String ssid = currentHotSpot != null ? currentHotSpot.getSsid() : null;

                        // The update and reload happen only when App.hotSpotKeyMap has an entry
                        // for the ssid; otherwise only an error is logged, although currentPlaceID
                        // and the hotspot fields have already been changed above.
                        if (App.hotSpotKeyMap.containsKey(ssid)) {
                            HotSpotService.updateHotSpot(App.hotSpotKeyMap.get(ssid), currentHotSpot);
                            getPlaceById(id);
                            // Resets the header so the old place's photo is not shown while the
                            // new one is fetched.
                            placeImage.setImageResource(R.drawable.location_placeholder_small);

                            if (actionBar != null)
                                actionBar.setTitle(placeName);
                        } else {
                            Log.e("Place picker", "hotSpotKeyMap doesn't contain " + ssid);
                        }

                    } else
                        Util.snackBar(String.format(getString(R.string.wrong_place_added), placeName), this, null);
                }
            } else {
                // Shown when the picker is cancelled or returns no data; a null place on an OK
                // result shows nothing.
                Util.snackBar(mContext.getString(R.string.something_went_wrong), this, null);
            }
        }
    }

}
