/*
 * Shows hotspots from a GeoFire location query as clustered pins on a Google Map, and fills a
 * bottom sheet with details for a tapped pin. onCreate starts the query around the last known
 * location and requests the map. Query callbacks record each hotspot position in pins and
 * forPopup, and onMapReady turns the recorded positions into cluster items, so results and the map
 * can arrive in either order. Camera moves re-center and resize the query; a tapped pin loads its
 * Firebase record and then Places data by place ID, and a local broadcast supplies the place
 * photo. onStart and onStop attach and detach the query listener and both receivers, while
 * prepareSnackBar keeps a location prompt in step with the permission and location settings.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.models.ClusterMarkerLocation;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.services.PlacePhotoService;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/*
 * This activity shows WiFis around current location with details.
 * HotSpots are presented as pins on Map.
 * Pins are clustered according to zoom level
 * On clicking a pin you get the details of the hotspot (WiFi Name, Address, Phone Number, Website)
 */
public class HotSpotMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        GeoQueryEventListener,
        GoogleMap.OnCameraChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "HotSpotMapActivity";
    /**
     * Zoom used for the first camera position in onMapReady and again by the re-center button.
     */
    private final int INITIAL_ZOOM_LEVEL = 15;
    /**
     * Closer zoom used only when the activity opens on a hotspot passed in through the intent
     * extras.
     */
    private final int MARKER_ZOOM_LEVEL = 18;
    FloatingActionButton moveToCurrentLocation;

    ProgressBar address_progressBar;
    ProgressBar geoQueryProgressBar;

    TextView phone_number;
    TextView placeName;
    ImageView placeImage;
    TextView address;
    TextView website;

    LinearLayout call_layout;
    LinearLayout website_layout;
    LinearLayout place_intro_layout;
    LinearLayout navigate;
    View divider;

    private GoogleMap mMap;
    ClusterManager<ClusterMarkerLocation> clusterManager;
    /**
     * Set by onGeoQueryReady when the query finishes before onMapReady has run, so that onMapReady
     * knows it must show the navigated hotspot itself.
     */
    private boolean mapYetToBeLoaded = false;

    private GeoLocation initialCenter;
    private GeoFire geoFire;
    private GeoQuery geoQuery;
    /**
     * Hotspot passed in with the "hotspot" extra; it is cleared once its popup has been shown, so
     * the camera jumps to it just once.
     */
    HotSpot navigatedHotspot;
    /**
     * Marker enlarged by the last item tap; its icon goes back to the normal pin when another item
     * is tapped.
     */
    Marker previousMarker = null;

    /**
     * Every position reported by onKeyEntered, repeats included; onMapReady uses it to add items
     * that arrived before the cluster manager existed, and onKeyEntered uses it to skip positions
     * already added.
     */
    ArrayList<LatLng> pins = new ArrayList<>();
    /**
     * Maps a pin position to its GeoFire key; when two keys share one position the later report
     * wins, so a tap on that pin shows the later hotspot.
     */
    HashMap<LatLng, String> forPopup = new HashMap<>();
    ImageView chevron;

    MapMarkerRenderer customMarkerRenderer;
    /**
     * Places result for the open popup; getPlaceById sets it to null while a lookup is pending,
     * which makes placeImageReceiver ignore photo broadcasts until the new place is stored.
     */
    HSPlace place;
    BottomSheetBehavior behavior;
    Context mContext;

    View bottomSheet;
    public GoogleApiClient mGoogleApiClient;
    Location myLocation;
    Snackbar snackbar;

    @Override
    public void onBackPressed() {
        // Back first collapses an open or moving sheet; it leaves the activity only when the sheet
        // is already collapsed.
        if (behavior != null) {
            if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                super.onBackPressed();
            } else {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_spot_map);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously, so onMapReady may run before or after the first query
        // results reach onKeyEntered.
        mapFragment.getMapAsync(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        myLocation = Util.getLocation(mContext);
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        // Connects only when no connection is open or in progress; onDestroy makes the matching
        // disconnect.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        // With no last known location, both the query and the camera start at latitude 0,
        // longitude 0 until the user moves the map.
        if (myLocation == null) {
            initialCenter = new GeoLocation(0, 0);
        } else {
            initialCenter = new GeoLocation(myLocation.getLatitude(), myLocation.getLongitude());
        }
        geoFire = new GeoFire(App.hotSpotBase);
        // GeoFire radii are in kilometres, so the first query covers 5 km around the initial
        // center; onCameraChange later replaces both the center and the radius.
        geoQuery = geoFire.queryAtLocation(initialCenter, 5.0);
        bottomSheet = (((CoordinatorLayout) findViewById(R.id.main_content))).findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The chevron turns 180 degrees when the sheet opens and back when it closes;
                // setFillAfter keeps the end angle once the 350 ms animation stops.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    RotateAnimation rotateAnim = new RotateAnimation(0.0f, 180.0f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnim.setDuration(350);
                    rotateAnim.setFillAfter(true);
                    chevron.startAnimation(rotateAnim);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    RotateAnimation rotateAnim = new RotateAnimation(180.0f, 0.0f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnim.setDuration(350);
                    rotateAnim.setFillAfter(true);
                    chevron.startAnimation(rotateAnim);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // The drawer views must be looked up here, before prepareSnackBar, showPopup or the sheet
        // callback touch them.
        initSlideUpDrawerUI();
        snackbar = Snackbar.make(findViewById(R.id.container), "Enable location to enjoy a map of free WiFi around you", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action requests the location permission when it is missing;
                        // otherwise the permission is granted and location itself is off, so it
                        // opens the location settings.
                        if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                            PermissionsManager.requestPermission(PermissionsManager.PERMISSION_LOCATION, (Activity) mContext);
                        } else {
                            Util.openLocationSettings(mContext);
                        }
                    }
                });
        // bottomSheet has no tag yet at this point, so the prompt shows whenever the permission is
        // missing or location is disabled.
        prepareSnackBar();
        if (getIntent().getExtras() != null) {
            // Intents without extras leave navigatedHotspot null and the map opens without
            // selecting a hotspot.
            navigatedHotspot = getIntent().getExtras().getParcelable("hotspot");
        }
    }

    public void initSlideUpDrawerUI() {
        placeName = (TextView) findViewById(R.id.popup_place_name);
        placeImage = (ImageView) findViewById(R.id.popup_place_image);
        address = (TextView) findViewById(R.id.place_address);
        website = (TextView) findViewById(R.id.website_link);
        call_layout = (LinearLayout) findViewById(R.id.call);
        website_layout = (LinearLayout) findViewById(R.id.website);
        divider = findViewById(R.id.divider);
        place_intro_layout = (LinearLayout) findViewById(R.id.place_intro);
        phone_number = (TextView) findViewById(R.id.phone_number);
        address_progressBar = (ProgressBar) findViewById(R.id.address_progress);
        geoQueryProgressBar = (ProgressBar) findViewById(R.id.geoquery_progress);
        chevron = (ImageView) findViewById(R.id.chevron);
        // SRC_ATOP paints white only over the spinner's own pixels, keeping its shape against the
        // dark toolbar area.
        ColorFilter whiteFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        geoQueryProgressBar.getIndeterminateDrawable().setColorFilter(whiteFilter);
        chevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the chevron toggles the sheet; any state other than collapsed counts as
                // open and collapses it.
                if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera to the initial center, sets up the listeners and the marker clustering.
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng latLngCenter = new LatLng(initialCenter.latitude, initialCenter.longitude);
        // The camera starts on the same point the query was centered on in onCreate, so the first
        // results fall inside the visible area.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngCenter, INITIAL_ZOOM_LEVEL));
        mMap.setOnCameraChangeListener(this);
        moveToCurrentLocation = (FloatingActionButton) findViewById(R.id.move_to_current_location);
        navigate = (LinearLayout) findViewById(R.id.navigate);

        moveToCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                // Re-centers on initialCenter, the location read once in onCreate, not on a fresh
                // location fix.
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(latLngCenter, INITIAL_ZOOM_LEVEL);
                mMap.animateCamera(location);
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map closes an expanded sheet but keeps the peeking part visible.
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // The renderer is set before any item is added, so every pin is drawn with the custom
        // icons.
        clusterManager = new ClusterManager<>(this, mMap);
        customMarkerRenderer = new MapMarkerRenderer(mContext, mMap, clusterManager);
        clusterManager.setRenderer(customMarkerRenderer);
        // Positions the query reported before the map was ready become cluster items now.
        for (LatLng position : new LinkedHashSet<>(pins)) {
            clusterManager.addItem(new ClusterMarkerLocation(position));
        }
        // Items added by addItem are only drawn once cluster() runs.
        clusterManager.cluster();
        // Marker taps go through the cluster manager, which then calls the item or cluster
        // listener set below.
        mMap.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterMarkerLocation>() {
            @Override
            public boolean onClusterItemClick(ClusterMarkerLocation clusterMarker) {
                // forPopup yields null for a position it doesn't hold; showPopup then still opens
                // the sheet but loads no record.
                String key = forPopup.get(clusterMarker.getPosition());
                // Restores the previous selection to the normal pin; if that marker cannot take a
                // new icon, the exception is logged and the new selection goes ahead.
                if (previousMarker != null) {
                    try {
                        previousMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                Marker selectedMarker = customMarkerRenderer.getMarker(clusterMarker);
                previousMarker = selectedMarker;
                // The selected pin is drawn at 1.5 times its size, truncated to whole pixels: a 41
                // by 60 pixel pin becomes 61 by 90.
                Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_map_pin);
                Bitmap enlargedPin = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * 1.5), (int) (b.getHeight() * 1.5), false);
                selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(enlargedPin));
                showPopup(key);
                // Returning true consumes the tap, so the map's own marker behavior does not run.
                return true;
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterMarkerLocation>() {
            @Override
            public boolean onClusterClick(Cluster<ClusterMarkerLocation> cluster) {
                // Zooms one level in, rounded down to a whole level: at zoom 15.4 the camera
                // animates to 16 over 300 ms, which usually splits the cluster.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(),
                        (float) Math.floor(mMap.getCameraPosition().zoom + 1)), 300, null);

                return true;
            }
        });

        // Covers the order where onGeoQueryReady ran before the map existed; it works only if the
        // hotspot's position is already in forPopup.
        if (mapYetToBeLoaded && navigatedHotspot != null) {
            LatLng selectedLocation = Util.getLatLng(navigatedHotspot);
            String hotspotKey = forPopup.get(selectedLocation);
            if (hotspotKey != null) {
                showPopup(hotspotKey);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, MARKER_ZOOM_LEVEL));
                // Cleared only after a successful lookup, so a later onGeoQueryReady can still
                // retry.
                navigatedHotspot = null;
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The listener and receivers removed here are added again in onStart, so they stay
        // attached only while the activity is visible.
        geoQuery.removeAllListeners();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        try {
            // Errors from unregistering are logged and ignored so the rest of onStop still
            // completes.
            manager.unregisterReceiver(placeImageReceiver);
            manager.unregisterReceiver(locationStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate; the client lives for the whole activity, not
        // just while it is visible.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If a position is reported again after this listener is re-added, the pins check in
        // onKeyEntered keeps a second cluster item from being made.
        geoQuery.addGeoQueryEventListener(this);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        try {
            IntentFilter locationStateFilter = new IntentFilter("locationStateChange");
            // One receiver takes place photo URLs for the open popup, the other refreshes the
            // location prompt on "locationStateChange" broadcasts.
            manager.registerReceiver(placeImageReceiver, new IntentFilter("place_photo_url"));
            manager.registerReceiver(locationStateReceiver, locationStateFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onKeyEntered(String key, GeoLocation location) {
        LatLng position = new LatLng(location.latitude, location.longitude);
        // A position becomes a cluster item only the first time it is seen. Positions that arrive
        // before the map has created the cluster manager are recorded in pins and forPopup, and
        // onMapReady adds them.
        if (!pins.contains(position) && clusterManager != null) {
            clusterManager.addItem(new ClusterMarkerLocation(position));
        }
        // pins records every report, even a repeat, which is why onMapReady builds a LinkedHashSet
        // before adding items.
        pins.add(position);
        Log.d(TAG, "Key entered " + key);
        // The position-to-key entry is what a later pin tap or the navigated hotspot lookup reads.
        forPopup.put(position, key);
    }

    @Override
    public void onKeyExited(String key) {
    }

    @Override
    public void onKeyMoved(String key, GeoLocation location) {
        Log.d(key, "KeyMoved " + key);
    }

    @Override
    public void onGeoQueryReady() {
        Log.d(TAG, "GeoQueryReady");
        // The spinner shown by onCameraChange is hidden once the query has loaded its current
        // area.
        if (geoQueryProgressBar != null && geoQueryProgressBar.getVisibility() == View.VISIBLE) {
            geoQueryProgressBar.setVisibility(View.GONE);
        }
        if (clusterManager != null) {
            // Re-clusters so items added by onKeyEntered since the last cluster() call show up on
            // the map.
            clusterManager.cluster();
        }
        // If the map is not ready, onMapReady does this work later; if the key is not in forPopup
        // yet, navigatedHotspot stays set and a later ready event tries again.
        if (navigatedHotspot != null) {
            if (mMap == null) {
                mapYetToBeLoaded = true;
            } else {
                LatLng selectedLocation = Util.getLatLng(navigatedHotspot);
                // The lookup relies on LatLng equality, so the hotspot's coordinates must exactly
                // match the position the query reported.
                String hotspotKey = forPopup.get(selectedLocation);
                if (hotspotKey != null) {
                    showPopup(hotspotKey);
                    try {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, MARKER_ZOOM_LEVEL));
                    } catch (NullPointerException e) {
                        Log.e("moveCamera", "CameraUpdateFactory not initialized");
                    }
                    navigatedHotspot = null;
                }
            }
        }
    }

    @Override
    public void onGeoQueryError(DatabaseError error) {
        // Query errors only show a message; pins already on the map stay.
        Util.snackBar("An error occurred, please try later",this, null);
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Forwarded so the cluster manager can regroup items for the new zoom level.
        clusterManager.onCameraChange(cameraPosition);
        // Every camera move shows the spinner; onGeoQueryReady hides it once the moved query has
        // loaded.
        geoQueryProgressBar.setVisibility(View.VISIBLE);
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        LatLng center = cameraPosition.target;
        geoQuery.setCenter(new GeoLocation(center.latitude, center.longitude));
        // The radius is the distance from the visible region's center to the middle of its right
        // edge, which is half the visible width at that latitude.
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        double right = vr.latLngBounds.northeast.longitude;
        Location middleRightEdgeLocation = new Location("MiddleLeftCornerLocation");
        middleRightEdgeLocation.setLatitude(vr.latLngBounds.getCenter().latitude);
        middleRightEdgeLocation.setLongitude(right);
        Location currentCenter = new Location("center");
        currentCenter.setLatitude(vr.latLngBounds.getCenter().latitude);
        currentCenter.setLongitude(vr.latLngBounds.getCenter().longitude);
        Log.d(TAG, "Centre " + currentCenter.getLatitude() + " " + currentCenter.getLongitude());
        // The Util.distance result is divided by 500 and then used as a GeoFire radius, which is
        // in kilometres.
        double radius = Util.distance(currentCenter.getLatitude(), currentCenter.getLongitude(),
                middleRightEdgeLocation.getLatitude(), middleRightEdgeLocation.getLongitude()) / 500;
        Log.d(TAG, "Radius " + String.valueOf(radius));
        // Radii below 1 keep the current query radius; larger ones are capped at 100
        if (radius < 1) {
        } else if (radius < 100) {
            // For example, a distance of 2000 gives 4 and sets the radius to 4; 300 gives 0.6 and
            // keeps the old radius; 80000 gives 160, which is capped to 100.
            geoQuery.setRadius(radius);
        } else {
            geoQuery.setRadius(100);
        }
        // The query ends up centered on the visible region's center, replacing the camera-target
        // center set above.
        geoQuery.setCenter(new GeoLocation(currentCenter.getLatitude(), currentCenter.getLongitude()));
    }

    private void showPopup(String key) {
        // The popup and the location snackbar do not share the screen; the tag set next also keeps
        // prepareSnackBar from showing the snackbar again later.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        bottomSheet.setTag("Visible");
        bottomSheet.setVisibility(View.VISIBLE);
        // Fields are reset before the asynchronous loads, so a slow or failed lookup shows
        // placeholders instead of the previous hotspot's details.
        website.setText("Not Available");
        address.setText("");
        phone_number.setText("Not Available");
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // The placeholder stays until placeImageReceiver loads a photo for this place.
        placeImage.setImageResource(R.drawable.location_placeholder_small);
        if (key != null) {
            DatabaseReference fireBaseRef = App.hotSpotBase.child(key);
            // A single read fetches the hotspot record by its GeoFire key without keeping a
            // listener on it.
            fireBaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    final HotSpot hotSpot = dataSnapshot.getValue(HotSpot.class);
                    if (hotSpot != null) {
                        placeName.setText(hotSpot.getSsid());
                        // The peek shows the intro row, two divider heights and the chevron: with
                        // heights 120, 1 and 48 pixels the peek is 170 pixels.
                        int peekHeight = place_intro_layout.getHeight() + divider.getHeight() * 2 + chevron.getHeight();
                        behavior.setPeekHeight(peekHeight);
                        // With hiding turned off, the sheet cannot be swiped away once a pin has
                        // been shown.
                        behavior.setHideable(false);
                        behavior.setPeekHeight(peekHeight);
                        // Hotspots without a place ID show only their SSID, with the defaults set
                        // above.
                        if (hotSpot.getPlaceID() != null) {
                            address_progressBar.setVisibility(View.VISIBLE);
                            getPlaceById(hotSpot.getPlaceID());
                        }
                        navigate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // GeoFire stores a location as the list l of latitude then
                                // longitude, so index 0 is the latitude and index 1 the longitude.
                                startNavigation(hotSpot.getL().get(0), hotSpot.getL().get(1));
                            }
                        });
                    } else {
                        // A key with no readable record reports an error instead of filling the
                        // sheet.
                        Util.snackBar(getString(R.string.something_went_wrong), (Activity) mContext, null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read hides the address spinner so it does not spin forever.
                    address_progressBar.setVisibility(View.GONE);
                    Log.d(TAG, databaseError.getMessage());
                }
            });
        }

        // Until getPlaceById finds a phone number or website, these buttons only show a toast; it
        // replaces these listeners when it finds one.
        call_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.toast("Number not available",mContext);
            }
        });

        website_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.toast("Website not available",mContext);
            }
        });

        // One analytics event is sent per popup, whether it comes from a pin tap or a navigated
        // hotspot.
        AnalyticsHelper.trackEvent("Engagement", "ENG: Network pin tap");
    }

    public void getPlaceById(final String placeId) {
        // Clearing place first makes placeImageReceiver drop photos for the previous place while
        // this lookup runs.
        place = null;
        Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
                .setResultCallback(new ResultCallback<PlaceBuffer>() {
                    @Override
                    public void onResult(@NonNull PlaceBuffer places) {
                        // Only a successful lookup with a first result fills the sheet; otherwise
                        // the defaults set by showPopup remain.
                        if (places.getStatus().isSuccess() && places.get(0) != null) {
                            final Place myPlace = places.get(0);
                            Log.i("getPlaceById", "Place found: " + myPlace.getName());
                            place = new HSPlace();
                            place.setName(myPlace.getName());
                            place.setAddress(myPlace.getAddress());
                            place.setId(placeId);
                            place.setPhone(myPlace.getPhoneNumber());
                            place.setWebsite(myPlace.getWebsiteUri());
                            place.setLatLng(myPlace.getLatLng());
                            // placeImageReceiver accepts a photo URL only when its placeID equals
                            // the ID stored in place just above.
                            PlacePhotoService.getPlaceDetails(mContext, placeId, true);
                            // The place name replaces the SSID shown from the Firebase record.
                            placeName.setText(place.getName());
                            // The address spinner is hidden only when an address was returned.
                            if (place.getAddress() != null) {
                                address.setText(place.getAddress().trim());
                                address_progressBar.setVisibility(View.GONE);
                            }
                            // Blank numbers are skipped; ACTION_DIAL opens the dialer with the
                            // number filled in without placing the call.
                            if (place.getPhone() != null && place.getPhone().trim().length() > 0) {
                                phone_number.setVisibility(View.VISIBLE);
                                phone_number.setText(place.getPhone());
                                call_layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + place.getPhone()));
                                        startActivity(intent);
                                    }
                                });
                            }
                            // Blank websites keep the toast default; otherwise a tap opens the
                            // stored URL with ACTION_VIEW.
                            if (place.getWebsite() != null && place.getWebsite().trim().length() > 0) {
                                website.setVisibility(View.VISIBLE);
                                website.setText(place.getWebsite());
                                website_layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String url = place.getWebsite();
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                                });
                            }
                        } else {
                            Log.i("getPlaceById", "Un-successful");
                        }
                        // The buffer is released on both branches, after the needed values have
                        // been read into place.
                        places.release();
                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("GoogleApiClient", "Connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("GoogleApiClient", "Suspended " + String.valueOf(i));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("GoogleApiClient", "Failed " + connectionResult);
    }

    /**
     * Draws single hotspots as pin icons and groups of two or more as primary-colored circles with
     * a count, building each cluster icon once per size bucket.
     */
    private class MapMarkerRenderer extends DefaultClusterRenderer<ClusterMarkerLocation> {


        /**
         * Uses the activity's application context, so it can be built as a field before the
         * constructor runs.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        /**
         * Inner circle of the cluster background; onBeforeClusterRendered sets its color before
         * each new icon is generated.
         */
        private ShapeDrawable mColoredCircleBackground;
        /**
         * Cache of cluster icons keyed by bucket, so clusters that fall in the same bucket reuse
         * one bitmap.
         */
        private SparseArray<BitmapDescriptor> mIcons = new SparseArray<>();
        private final float mDensity;

        public MapMarkerRenderer(Context context, GoogleMap map, ClusterManager<ClusterMarkerLocation> clusterManager) {
            super(context, map, clusterManager);
            // mDensity is set first because makeSquareTextView and makeClusterBackground scale
            // their dp sizes by it.
            mDensity = context.getResources().getDisplayMetrics().density;
            mIconGenerator.setContentView(makeSquareTextView(context));
            mIconGenerator.setTextAppearance(R.style.ClusterIcon_TextAppearance);
            // makeClusterBackground also assigns mColoredCircleBackground, which
            // onBeforeClusterRendered needs.
            mIconGenerator.setBackground(makeClusterBackground());
        }

        private SquareTextView makeSquareTextView(Context context) {
            SquareTextView squareTextView = new SquareTextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            squareTextView.setLayoutParams(layoutParams);
            squareTextView.setId(R.id.text);
            // Padding is 12 dp converted to pixels: at density 2 that is 24 pixels on each side.
            int twelveDpi = (int) (12 * mDensity);
            squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
            return squareTextView;
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Any group of two or more items is drawn as a cluster; a lone item keeps its pin.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterMarkerLocation item, MarkerOptions markerOptions) {

            // Every single item starts with the normal pin; the tap handler enlarges the selected
            // one.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ClusterMarkerLocation> cluster, MarkerOptions markerOptions) {
            // makeIcon runs only when the cache has no icon for this bucket yet.
            int bucket = getBucket(cluster);
            BitmapDescriptor descriptor = mIcons.get(bucket);
            if (descriptor == null) {
                // The circle is colored just before makeIcon draws it, so the cached bitmap holds
                // the primary color.
                mColoredCircleBackground.getPaint().setColor(getResources().getColor(R.color.colorPrimary));
                descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(getClusterText(bucket)));
                mIcons.put(bucket, descriptor);
            }
            markerOptions.icon(descriptor);
        }

        private LayerDrawable makeClusterBackground() {
            mColoredCircleBackground = new ShapeDrawable(new OvalShape());
            ShapeDrawable outline = new ShapeDrawable(new OvalShape());
            outline.getPaint().setColor(getResources().getColor(R.color.whiteSemiTransparent)); // Transparent white.
            LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});
            // The inner circle is inset by 3 dp on each side so the semi-transparent outline shows
            // as a ring: at density 2 the ring is 6 pixels wide.
            int strokeWidth = (int) (mDensity * 3);
            background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
            return background;
        }
    }

    private void startNavigation(double lat, double lng) {
        // A fresh location is read here; with none available, the tap does nothing.
        Location myLocation = Util.getLocation(mContext);
        if (myLocation != null) {
            // The maps URL takes the current position as saddr and the hotspot as daddr, and
            // ACTION_VIEW hands it to whichever app handles it.
            String navigationUrl = "https://maps.google.com/maps?saddr=" + myLocation.getLatitude() + "," + myLocation.getLongitude() + "&daddr=" + lat + "," + lng;
            Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUrl));
            startActivity(navIntent);
        }
    }

    /**
     * Re-evaluates the location prompt whenever a "locationStateChange" broadcast arrives while
     * the activity is visible.
     */
    BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prepareSnackBar();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every resume, which covers returning from the settings screen or the
        // permission dialog.
        prepareSnackBar();
    }

    private void prepareSnackBar() {
        boolean isBottomSheetVisible = false;
        // The tag is set by showPopup and never cleared, so after the first popup the snackbar is
        // no longer shown, only dismissed.
        if (bottomSheet != null && bottomSheet.getTag() != null) {
            isBottomSheetVisible = true;
        }
        if (snackbar != null) {
            // With the permission granted and location on, the prompt is dismissed; otherwise it
            // shows unless already shown or a popup has appeared.
            if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION) && Util.isLocationEnabled()) {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            } else if (!snackbar.isShown() && !isBottomSheetVisible) {
                snackbar.show();
            }
        }
    }

    BroadcastReceiver placeImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String placeId = intent.getStringExtra("placeID");
            String url = intent.getStringExtra("url");
            // A photo applies only when its placeID equals the current place's ID, so a late
            // broadcast for an earlier place is ignored.
            if (placeImage != null && place != null && place.getId().equals(placeId)) {
                // Picasso scales the photo to fill the view, cropping the overflow, and shows the
                // placeholder while loading and on failure.
                Picasso.with(context)
                        .load(url)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.location_placeholder_small)
                        .error(R.drawable.location_placeholder_small)
                        .into(placeImage);
            }
        }
    };
}
