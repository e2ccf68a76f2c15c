/*
 * Runs the main map screen: it shows a Mapbox map, centres it on the device's location through the
 * Google Play location client, and fills it with establishment markers read from a GeoJSON feed.
 * onCreate wires the buttons, builds the location client and asks for the map; once the map is
 * ready a position marker is placed and loadGeoJSON requests the feature list, then each feature's
 * icon is downloaded on its own and an AuMenuResponseHandler adds its marker. Tapping a marker
 * finds its establishment in markerArray, and loadEstablishment fills a sidebar with details and
 * tabs that closeSideBar later resets. The haveMove flag limits camera moves to the first fix,
 * mResolvingError stops onStart from reconnecting while a Play services error is being resolved,
 * and the shared progress field holds whichever loading dialog is current.
 */
package com.syrolix.aumenu;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.syrolix.aumenu.search.SearchView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import establishment.AuMenuFrontPagerAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.AskForUpdate;
import tools.AuMenuMarker;
import tools.FavoriteClick;
import tools.HyperFontManager;

/**
 * Acts as its own Play services connection callback, connection-failure listener and fused
 * location listener, so the client built in onCreate reports straight back into the methods below.
 */
public class MapScreen extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    private Location mLocation;
    
    ProgressDialog progress;
    
    /**
     * Set to null here and not assigned anywhere in this class.
     */
    private View current_view = null;
    private MapView mapView = null;
    private MapboxMap mMapBoxMap = null;
    /**
     * Created in onMapReady at a fixed starting point and only moved afterwards, by onConnected or
     * onLocationChanged; code that reads it before the map is ready finds null.
     */
    private Marker current_position_marker = null;
    
    /**
     * Pairs each establishment marker with its GeoJSON properties; it grows as icon downloads
     * finish, and the marker click listener searches it by marker id.
     */
    private ArrayList<AuMenuMarker> markerArray = new ArrayList<>();
    
    /**
     * Request code passed to requestPermissions and compared in onRequestPermissionsResult; both
     * sides read this one field, so the two stay in step.
     */
    private int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
    
    //GPS
    private LocationManager locationManager;
    
    /**
     * Request code for the Play services error dialog shown by checkPlayServices; no result
     * handler in this class checks for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    
    /**
     * Request code used both for startResolutionForResult and for the error dialog, and matched in
     * onActivityResult to clear mResolvingError.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * True while a connection error is being resolved or its dialog is up; onStart skips
     * connecting while it is set, and only onActivityResult or onDialogDismissed clear it.
     */
    private boolean mResolvingError = false;
    /**
     * True once the camera has been centred on a real location; onConnected moves the camera and
     * starts updates only while it is false.
     */
    private boolean haveMove = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything after the layout is set runs in one try block, so a failure at any step logs
        // and leaves the remaining setup, including mapView.onCreate, undone.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_screen);
        
        try {
            AuMenuApp mApp = ((AuMenuApp) getApplication());
            // Registers this activity on the application object so other code can reach the live
            // map screen through it.
            mApp.mainView = this;
            // A placeholder dialog that is never shown; loadGeoJSON checks isShowing on it and
            // replaces it with a shown one.
            progress = new ProgressDialog(this);
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
            
            // Gets User button
            Button btnUser = (Button) findViewById(R.id.btnUser);
            // Gets search button
            Button btnSearch = (Button) findViewById(R.id.btnSearch);
            
            // Apply fontAwesome on User button
            btnUser.setGravity(Gravity.CENTER);
            Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            HyperFontManager.markAsIconContainer(btnUser, iconFont);
            btnUser.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AuMenuApp app = (AuMenuApp) getApplication();
                    // Both checks must pass to open the user section; a logged flag without a
                    // current user object still leads to the not-logged screen.
                    if (app.isLogged() && app.getCurrentUser() != null) {
                        Intent intent = new Intent(MapScreen.this, UserSection.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MapScreen.this, UserNotLogged.class);
                        startActivity(intent);
                    }
                }
            });
            
            // Apply fontAwesome on search button
            btnSearch.setGravity(Gravity.CENTER);
            HyperFontManager.markAsIconContainer(btnSearch, iconFont);
            
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MapScreen.this, SearchView.class);
                    // Request code 2; onActivityResult does not check this code but reacts to the
                    // result code 3 the search screen returns.
                    startActivityForResult(intent, 2);
                }
            });
            
            
            // Apply fontAwesome on shortcut refresh icon
            TextView iconRefresh_icon = (TextView) findViewById(R.id.iconRefresh_icon);
            iconRefresh_icon.setGravity(Gravity.CENTER);
            HyperFontManager.markAsIconContainer(iconRefresh_icon, iconFont);
            
            // Reset the initial location
            Button btnRelocalize = (Button) findViewById(R.id.btnRelocalize);
            btnRelocalize.setGravity(Gravity.CENTER);
            HyperFontManager.markAsIconContainer(btnRelocalize, iconFont);
            btnRelocalize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-requests high-accuracy updates; onLocationChanged recentres on the next
                    // fix and then removes the updates again, so each press gives one recentre.
                    startLocationUpdates();
                }
            });
            
            
            // Init google api client for location
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            // Kept in a field but not read anywhere else in this class; location comes from the
            // fused provider through mGoogleApiClient.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            
            // Asks the application to log in with stored credentials, if any, before the map
            // loads.
            mApp.autoLog();
            
            // Start RegistrationIntentService when Play Services are available
            Intent intent;
            // The registration service starts only when Play services report success; otherwise
            // checkPlayServices has already shown a dialog or closed the screen.
            if (checkPlayServices()) {
                intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
            
            mapView = (MapView) findViewById(R.id.mapview);
            // The map loads asynchronously; mMapBoxMap stays null until this callback runs, so the
            // location callbacks and moveMapTo only touch the camera once it is set.
            mapView.getMapAsync(new OnMapReadyCallback() {
                
                @Override
                public void onMapReady(@NonNull MapboxMap mapboxMap) {
                    mMapBoxMap = mapboxMap;
                    IconFactory iconFactory = IconFactory.getInstance(MapScreen.this);
                    Drawable iconDrawable = ContextCompat.getDrawable(MapScreen.this, R.drawable.marker_round);
                    // The marker starts at a fixed coordinate and is moved to the device position
                    // when the first fix arrives.
                    current_position_marker = mMapBoxMap.addMarker(new MarkerOptions()
                            .position(new LatLng(46.8179489, -71.2478274))
                            .icon(iconFactory.fromDrawable(iconDrawable))
                    );
                    
                    // Markers can only be added once the map exists, so the GeoJSON request starts
                    // from here and not from onCreate.
                    loadGeoJSON();
                    
                }
            });
            View view = findViewById(R.id.sidedark);
            // A left swipe on this overlay closes the establishment sidebar, the same as the close
            // button set up in loadEstablishment.
            view.setOnTouchListener(new OnSwipeTouchListener(MapScreen.this) {
                @Override
                public void onSwipeLeft() {
                    closeSideBar();
                }
            });
            //Google analytics track screen view
            mApp.GATracker("app_launch", null, null);
            
            // Mapbox needs each lifecycle call forwarded to its MapView; this one, together with
            // onResume, onPause, onDestroy and onSaveInstanceState below, keeps the map in step
            // with the activity.
            mapView.onCreate(savedInstanceState);
            
            
        } catch (Exception ex) {
            Log.e("HYPERD", "Exception : " + ex.toString());
        }
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only when Play services report success; every other result returns false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A resolvable error shows the system dialog so the user can install or enable Play
        // services; any other error closes the screen with finish().
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
    
    @Override
    public void onConnected(Bundle bundle) {
        System.out.println("onConnected...");
        
        // Updates are asked for when either the fine or the coarse permission is held; only when
        // both are missing is the user asked.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            this.askPermission();
        } else {
            // Returns the last fix the fused provider knows of, which can be null right after a
            // reboot or when location was never fixed.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            
            System.out.println("haveMove:" + haveMove);
            
            // Centres only when a fix exists, the map is ready and no move has happened yet; for
            // example, a fix at 46.8, -71.2 with the map loaded moves the camera there at zoom 12
            // and sets haveMove.
            if (mLocation != null && mMapBoxMap != null && haveMove == false) {

                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())) // Sets the new camera position
                        .zoom(12) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                
                mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                // Setting the flag here stops later reconnections (each onStart) from pulling the
                // camera back after the user has panned.
                haveMove = true;

                current_position_marker.setPosition(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                System.out.println("haveMove 2:" + haveMove);


            } else {
                // Without a usable last fix, or without the map yet, live updates are started so
                // onLocationChanged can do the first move.
                if (!haveMove) {
                    startLocationUpdates();
                }
            }
        }
    }
    
    protected void startLocationUpdates() {
        try {
            // Asks for high-accuracy fixes every 10 seconds, accepting them as often as every 5;
            // in practice only the first is used before updates are removed.
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10 * 1000)
                    .setFastestInterval(5 * 1000);
            
            // The same permission test as in onConnected; with neither permission held the user is
            // asked, and the grant handler calls this method again.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                this.askPermission();
            } else {
                // Registers this activity as the listener, so fixes arrive in onLocationChanged;
                // the client must be connected for the call to succeed, and failures land in the
                // catch.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, this);
            }
        } catch (Exception ex) {
            Log.e("HYPERD", "Exception : " + ex.toString());
        }
    }
    
    protected void askPermission() {
        // Asks only for fine location; onRequestPermissionsResult expects exactly one grant result
        // to match this one-element array.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }
    
    @Override
    public void onLocationChanged(Location mCurrentLocation) {
        String mLastUpdateTime = DateFormat.getTimeInstance().format(
                new Date());
        // Cleared first and set again only after the camera moves; if the map is not ready yet the
        // flag stays false and updates keep arriving until a fix finds the map.
        haveMove = false;
        if (mMapBoxMap != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())) // Sets the new camera position
                    .zoom(12) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder

            mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            // Updates stop after the first fix the map can use, so the camera does not keep
            // jumping back while the user browses.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            
            current_position_marker.setPosition(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            haveMove = true;
        }
        System.out.println("onLocationChanged...");
    }

    /**
     * Centres the camera at the given point and zoom; the map must already be ready, since
     * mMapBoxMap is used without a null check.
     */
    public void moveMapTo(Double lat,  Double lng, int zoom){

        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lng)) // Sets the new camera position
                .zoom(zoom) // Sets the zoom
                .build(); // Creates a CameraPosition from the builder

        mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

    }
    
    @Override
    public void onConnectionSuspended(int cause) {
        
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While one resolution is in progress further failures are ignored, so only one resolution
        // screen or error dialog is open at a time.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    // The flag is set before the resolution activity starts; onActivityResult
                    // clears it when that activity returns with REQUEST_RESOLVE_ERROR.
                    mResolvingError = true;
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                // Show the error in an ErrorDialogFragment
                showErrorDialog(result.getErrorCode());
                // The flag stays set until ErrorDialogFragment's dismissal calls
                // onDialogDismissed.
                mResolvingError = true;
            }
        }
    }
    
    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The error code travels in the fragment arguments under DIALOG_ERROR, where
        // onCreateDialog reads it back.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }
    
    
    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Clearing the flag lets the next onStart try to connect again.
        mResolvingError = false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resolution result clears the flag whatever the outcome, and a RESULT_OK reconnects
        // only if the client is neither connected nor already connecting.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }  else if(resultCode == 3) {
            // Coordinates come from the "lat" and "lng" extras and default to 0.0 when an extra is
            // absent.
            Double v_lat = data.getDoubleExtra("lat",0.0);
            Double v_lng = data.getDoubleExtra("lng",0.0);
            Log.v("HYPERD", v_lat + " lng: " + v_lng);
            // Zoom 17 shows a picked place much closer than the zoom 12 used when centring on the
            // device.
            moveMapTo(v_lat,v_lng,17);
    
        }

    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the location request is handled; a grant reopens startLocationUpdates, while a
        // denial only logs and the map stays at its current position.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // Exactly one granted result is required, since askPermission asks for a single
            // permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setMessage(R.string.permission_granted);
                dlgAlert.setTitle(R.string.alert_box_title);
                dlgAlert.show();
                startLocationUpdates();
                System.out.println("Accepted...");
            } else {
                System.out.println("Denied...");
            }
        } else {
            System.out.println("WTH...");
        }
    }
    
    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * A public no-argument constructor lets the fragment manager rebuild the fragment after a
         * configuration change; the error code lives in the arguments for the same reason.
         */
        public ErrorDialogFragment() {
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Builds the Play services dialog for the stored code, with REQUEST_RESOLVE_ERROR as
            // its request code, and returns it as this fragment's dialog.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MapScreen) getActivity()).onDialogDismissed();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Connects on each start unless an error resolution is still open, in which case its
        // result path does the reconnect.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }
    
    @Override
    protected void onStop() {
        // Disconnects before super.onStop, pairing with the connect in onStart; a disconnected
        // client stops delivering location fixes.
        mGoogleApiClient.disconnect();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView is destroyed after the activity's own onDestroy.
        mapView.onDestroy();
        // The loading dialog closes with the screen; a later answer's dismiss then does nothing.
        progress.dismiss();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its camera and state into the same bundle that onCreate passes
        // back to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
    
    
    private void loadGeoJSON() {
        
        // A dialog already showing, as after a failed attempt, is reused so repeated retries do
        // not stack several dialogs.
        if (!progress.isShowing()) {
            progress = ProgressDialog.show(MapScreen.this, "", this.getResources().getString(R.string.loading_msg), true);
        }
        try {
            // A fresh client for each attempt, with no fix for missing HTTP responses and the
            // standard HTTP and HTTPS ports 80 and 443.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            // Sends the device language code, for example "fr" or "en", so the server can answer
            // in that language.
            params.put("lang", Locale.getDefault().getLanguage());
            // A 20-second connect timeout; when it expires the failure callback below runs and
            // schedules the 5-second retry.
            client.setConnectTimeout(20 * 1000);
            AuMenuApp am_app = (AuMenuApp) MapScreen.this.getApplication();
            Log.e("HYPERD", am_app.url_base + am_app.url_geojson);
            // The feed URL is the application's base URL followed by its GeoJSON path; the
            // response is parsed as one JSON object.
            client.get(am_app.url_base + am_app.url_geojson, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }
                
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    super.onSuccess(statusCode, headers, json);
                    // The dialog closes as soon as the feature list arrives, before any icon has
                    // loaded, so markers appear one by one afterwards.
                    progress.dismiss();
                    try {
                        // Each icon download gets a client of its own: requests on one client
                        // share its HttpContext and can take each other's connection.
                        Log.e("HYPERD", json.toString());
                        // Reads a GeoJSON FeatureCollection: each feature supplies a geometry with
                        // coordinates and properties holding an icon URL.
                        JSONArray features = json.getJSONArray("features");
                        for (int i = 0; i < features.length(); i++) {
                            
                            JSONObject establishment = features.getJSONObject(i);
                            // GeoJSON puts longitude first, so index 0 is longitude and index 1
                            // latitude; the handler reads them in that order.
                            final JSONArray coordinates = establishment.getJSONObject("geometry").getJSONArray("coordinates");
                            final JSONObject properties = establishment.getJSONObject("properties");
                            // A feature missing icon or iconUrl throws here, and the catch below
                            // ends the loop, so later features get no marker.
                            JSONObject icon = properties.getJSONObject("icon");
                            final String iconImgUrl = icon.getString("iconUrl");
                
                            //Load marker icon
                            new AsyncHttpClient(false, 80, 443).get(iconImgUrl, null, new AuMenuResponseHandler(coordinates, properties));
                        }
                        
                    } catch (Exception ex) {
                        Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + ex.toString());
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Any failed request switches the visible dialog to the long-wait message.
                    progress.setMessage(getResources().getString(R.string.loading_msg_long));
                    
                    System.out.println("HYPERD FAILED");
                    System.out.println("HYPERD " + statusCode);
                    System.out.println("HYPERD " + errorResponse);
                    // A failed GeoJSON request retries five seconds later, for as long as the
                    // screen lives. The progress dialog is already showing, so it is kept and
                    // only its message changes to the long-wait text.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Without this check a retry fired after the screen is closed would
                            // open a dialog on a destroyed activity.
                            if (!isDestroyed()) {
                                loadGeoJSON();
                            }
                        }
                    }, 5000);
                }
                
                // An error page that is not JSON, such as HTML, is retried the same way.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Routes non-JSON failures to the JSON failure handler with a null body, so
                    // both kinds get the same message change and retry.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
            
        } catch (OutOfMemoryError ex) {
            // On memory exhaustion the long-wait message is shown and the request is started again
            // at once, without the 5-second delay.
            Log.e("HYPERD", "Exception : " + ex.toString());
            progress.setMessage(this.getResources().getString(R.string.loading_msg_long));
            loadGeoJSON();
        } catch (Exception ex) {
            Log.e("HYPERD", "Exception : " + ex.toString());
        }
        
    }
    
    
    /**
     * The body is empty and super is not called, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        
    }
    
    /**
     * Returns the sidebar to its empty state so a later loadEstablishment starts from a blank
     * layout.
     */
    private void closeSideBar() {
        RelativeLayout sidebar = (RelativeLayout) findViewById(R.id.sidebar);
        sidebar.setVisibility(View.INVISIBLE);
        Button btnFavorites_icon = (Button) findViewById(R.id.btnFavorites_icon);
        // The favourites icon goes back to white whatever colour it had.
        btnFavorites_icon.setTextColor(Color.WHITE);
        TextView establishmentName = (TextView) findViewById(R.id.establishmentName);
        
        establishmentName.setText("");
        
        TextView openHours = (TextView) findViewById(R.id.openHours);
        openHours.setVisibility(View.GONE);
        
        FrameLayout iconRefresh = (FrameLayout) findViewById(R.id.iconRefresh);
        iconRefresh.setVisibility(View.GONE);
        
        final Button btn_ask_for_update = (Button) findViewById(R.id.btn_ask_for_update);
        btn_ask_for_update.setVisibility(View.GONE);
        
        
        ImageView establishmentImage = (ImageView) findViewById(R.id.establishmentImage);
        establishmentImage.setBackground(null);
        
        
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.dots);
        // The page indicator goes back to page 0 before the pager loses its adapter.
        indicator.setCurrentItem(0);
        
        ViewPager front_section = (ViewPager) findViewById(R.id.viewpager);
        // Removing the adapter drops the previous establishment's tab fragments; loadEstablishment
        // sets a new adapter each time the sidebar opens.
        front_section.setAdapter(null);
    }
    
    /**
     * Handles one icon download and keeps that feature's coordinates and properties, so each
     * marker lands at its own place whatever order the downloads finish in.
     */
    class AuMenuResponseHandler extends AsyncHttpResponseHandler {
        
        /**
         * The GeoJSON coordinate pair for this feature, longitude at index 0 and latitude at index
         * 1.
         */
        private JSONArray coordinates;
        private JSONObject establishment;
        
        /**
         * Each handler keeps references to one feature's JSON objects; they are read only when the
         * download succeeds.
         */
        public AuMenuResponseHandler(JSONArray v_coordinates, JSONObject v_properties) {
            coordinates = v_coordinates;
            establishment = v_properties;
        }
        
        @Override
        public void onStart() {
            
        }
        
        /**
         * Lays the second bitmap over the first, shifted 25 pixels right; with either one null it
         * returns the first unchanged.
         */
        private Bitmap joinImages(Bitmap first, Bitmap second) {
            Bitmap bmOverlay = null;
            if (first != null && second != null) {
                int w = 0;
                int h = 0;
                
                // The canvas takes the larger width and the larger height of the two images: a
                // 100x120 base with an 80x80 icon gives a 100x120 canvas.
                w = first.getWidth();
                if (w < second.getWidth()) {
                    w = second.getWidth();
                }
                h = first.getHeight();
                if (h < second.getHeight()) {
                    h = second.getHeight();
                }
                
                // ARGB_8888 keeps transparency, so the areas around the base image and the rounded
                // icon stay see-through on the map.
                bmOverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmOverlay);
                canvas.drawBitmap(first, 0, 0, null);
                // The base marker is drawn first at the origin, so the icon is painted on top of
                // it at x 25, y 0.
                canvas.drawBitmap(second, 25, 0, null);
            } else {
                // When the icon is missing the result is the base image alone.
                bmOverlay = first;
            }
            return bmOverlay;
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Turns the downloaded bytes into a bitmap; bytes that are not an image decode to
            // null.
            Bitmap bmp = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
            // The packaged marker image forms the base that every establishment icon is drawn
            // onto.
            Bitmap bottom = BitmapFactory.decodeResource(getResources(), R.drawable.aumenu_marker);
            // The downloaded icon is rounded with radius 50 before being joined onto the base.
            bmp = HyperAsyncLoadImages.getRoundedCornerBitmap(bmp, 50);
            
            // Base first, icon second, so the base sets the origin and the icon sits on top.
            Bitmap joined = joinImages(bottom, bmp);
            
            
            DisplayMetrics metrics = MapScreen.this.getApplicationContext().getResources().getDisplayMetrics();
            int width = joined.getWidth();
            int height = joined.getHeight();
            // Scales by a quarter of the screen's scaled density: at scaledDensity 3.0 the factor
            // is 0.75, so a 200x240 image becomes 150x180.
            float scaleWidth = metrics.scaledDensity / 4;
            float scaleHeigth = metrics.scaledDensity / 4;
            Matrix matrix = new Matrix();
            matrix.preScale(scaleWidth, scaleHeigth);
            // Creates the scaled copy with filtering on, which smooths the image when it shrinks.
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    joined, 0, 0, width, height, matrix, true);
            
            
            IconFactory mIconFactory = IconFactory.getInstance(MapScreen.this);
            Icon icon = mIconFactory.fromBitmap(resizedBitmap);
            try {
                // The marker is placed at latitude coordinates[1], longitude coordinates[0],
                // following the GeoJSON order.
                Marker my_marker = mMapBoxMap.addMarker(new MarkerOptions()
                        .position(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))
                        .icon(icon));
                // Recording the pair here is what lets the click listener map a tapped marker back
                // to its establishment id.
                markerArray.add(new AuMenuMarker(my_marker, establishment));
    
                // Set again after each icon arrives; each call replaces the previous listener,
                // which only logs.
                mMapBoxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(@NonNull LatLng point) {
                        System.out.println("HYPERD MAP CLICKED");
                    }
                });

                // Each successful download installs a new listener, replacing the last; as every
                // copy searches the shared markerArray, the one left behaves like the others.
                mMapBoxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        System.out.println("HYPERD MARKER CLICKED");
                        AuMenuMarker auMenuMarker = null;
                        // A linear scan by marker id; when several entries match, the last one
                        // wins because the loop does not stop early.
                        for (AuMenuMarker it : markerArray) {
                            if (it.getMarker().getId() == marker.getId()) {
                                auMenuMarker = it;
                            }
                        }
                        if (auMenuMarker != null) {
                            try {
                                loadEstablishment(auMenuMarker.getEstablishment().getInt("id"));
                            } catch (JSONException e) {
                                Log.e("HYPERD", "Exception Loading SidePage : " + e.toString());
                            }
                        }
                        // Returning false leaves the tap unconsumed, so the map still runs its own
                        // marker handling after the sidebar starts loading.
                        return false;
                    }
                });
                
                
            } catch (Exception ex) {
                Log.e("HYPERD", "Exception Loading GeoJSON 1 : " + ex.toString());
            }
        }
        
        /**
         * A failed icon download only logs, so that establishment gets no marker and cannot be
         * opened from the map.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            System.out.println("HYPERD FAILED");
            System.out.println("HYPERD " + statusCode);
            System.out.println("HYPERD " + responseBody);
        }
        
        /**
         * Fetches one establishment's details and, on success, fills and shows the sidebar.
         */
        public void loadEstablishment(final Integer establishment_id) {
            
            // Each call shows a new dialog and stores it in the shared field, so the dismiss calls
            // below close this dialog, not the GeoJSON one.
            progress = ProgressDialog.show(MapScreen.this, "", MapScreen.this.getResources().getString(R.string.loading_msg), true);
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            final RequestParams params = new RequestParams();
            
            // The server gets the establishment id and the device language as query parameters.
            params.put("establishment", establishment_id);
            params.put("lang", Locale.getDefault().getLanguage());
            AuMenuApp am_app = (AuMenuApp) MapScreen.this.getApplication();
            // The URL is the application's base URL plus its establishment path, and the answer is
            // parsed as a single JSON object.
            client.get(am_app.url_base + am_app.url_establishment, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }
                
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    super.onSuccess(statusCode, headers, json);
                    // Any key missing from the response throws inside the try and is only logged,
                    // leaving the sidebar filled up to that point.
                    progress.dismiss();
                    try {
                        
                        RelativeLayout sidebar = (RelativeLayout) findViewById(R.id.sidebar);
                        sidebar.setVisibility(View.VISIBLE);
                        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
                        
                        Button btnClose = ((Button) findViewById(R.id.header_btn_close));
                        btnClose.setVisibility(View.VISIBLE);
                        btnClose.setGravity(Gravity.CENTER);
                        HyperFontManager.markAsIconContainer(btnClose, iconFont);
                        // The close button's listener is set again on each load and runs the same
                        // reset as a left swipe.
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeSideBar();
                            }
                        });
                        
                        TextView headerEstablishmentName = (TextView) findViewById(R.id.establishmentName);
                        headerEstablishmentName.setText(json.getString("name"));
                        
                        System.out.println("HYPERD " + json.toString());
                        TextView openHours = (TextView) findViewById(R.id.openHours);
                        openHours.setVisibility(View.VISIBLE);
                        
                        // The favourites control is filled only for a logged-in user; otherwise it
                        // keeps whatever visibility the layout gives it.
                        if (((AuMenuApp) getApplication()).isLogged()) {
                            FrameLayout btnFavorites = (FrameLayout) findViewById(R.id.btnFavorites);
                            btnFavorites.setVisibility(View.VISIBLE);
                            
                            Button btnFavorites_icon = (Button) findViewById(R.id.btnFavorites_icon);
                            btnFavorites_icon.setGravity(Gravity.CENTER);
                            HyperFontManager.markAsIconContainer(btnFavorites_icon, iconFont);
                            
                            // Holds the establishment id for the click handler; if reading id or
                            // nb_favoris throws, the exception is swallowed and the handler gets
                            // the map as filled so far.
                            Map<String, Integer> map = new HashMap<>();
                            try {
                                map.put("establishment_id", json.getInt("id"));
                                
                                TextView btnFavorites_text = (TextView) findViewById(R.id.btnFavorites_text);
                                btnFavorites_text.setText(json.getString("nb_favoris"));
                                btnFavorites_text.setVisibility(View.VISIBLE);
                                
                                
                            } catch (JSONException ex) {
                            }
                            // The click handler gets the application, the id map and this
                            // activity, so it can act on the favourite and update this screen.
                            btnFavorites_icon.setOnClickListener(new FavoriteClick(getApplication(), map, 'e', MapScreen.this));
                        }
                        
                        FrameLayout iconRefresh = (FrameLayout) findViewById(R.id.iconRefresh);
                        iconRefresh.setVisibility(View.VISIBLE);
                        
                        TextView iconRefresh_text = (TextView) findViewById(R.id.iconRefresh_text);
                        iconRefresh_text.setText(json.getString("lastupdate"));
                        
                        
                        // The update-request button is shown only when the server sets
                        // askforupdate; closeSideBar hides it again.
                        if (json.getBoolean("askforupdate")) {
                            final Button btn_ask_for_update = (Button) findViewById(R.id.btn_ask_for_update);
                            btn_ask_for_update.setVisibility(View.VISIBLE);
                            
                            btn_ask_for_update.setOnClickListener(new AskForUpdate(MapScreen.this.getApplication(), json.getInt("id")));
                        }
                        
                        // Loads the establishment's image into the sidebar in the background,
                        // passing the images string from the response with the number 40.
                        HyperAsyncLoadImages hlui = new HyperAsyncLoadImages(
                                (ImageView) findViewById(R.id.establishmentImage), 40
                        );
                        hlui.execute(json.getString("images"));
                        
                        
                        
                        /*Configure loaded content*/
                        List<Map<String, Integer>> list_tabs = new ArrayList<>();
                        // Tabs follow the server's order; each position number adds its tab only
                        // when the matching flag is true.
                        if (json.getJSONArray("tabs_order") != null) {
                            JSONArray tabs_order = json.getJSONArray("tabs_order");
                            for (int i = 0; i < tabs_order.length(); i++) {
                                int tabs_section = tabs_order.getInt(i);
                                // Section 1 needs "taps", section 2 "foods", section 3 "bottles";
                                // for example order [3, 1] with taps true and bottles false gives
                                // just the taps tab before details.
                                if (json.getBoolean("taps") && tabs_section == 1) {
                                    Map<String, Integer> map_taps = new HashMap<>();
                                    map_taps.put("type", 1);
                                    map_taps.put("text", R.string.establishment_lines);
                                    list_tabs.add(map_taps);
                                }
                                if (json.getBoolean("foods") && tabs_section == 2) {
                                    Map<String, Integer> map_foods = new HashMap<>();
                                    map_foods.put("type", 2);
                                    map_foods.put("text", R.string.establishment_foods);
                                    list_tabs.add(map_foods);
                                }
                                
                                if (json.getBoolean("bottles") && tabs_section == 3) {
                                    Map<String, Integer> map_bottles = new HashMap<>();
                                    map_bottles.put("type", 3);
                                    map_bottles.put("text", R.string.establishment_bottles);
                                    list_tabs.add(map_bottles);
                                }
                                
                            }
                        }
                        // The details tab, type 4, is always appended last, so the pager has at
                        // least one page even when no other tab qualifies.
                        Map<String, Integer> map_details = new HashMap<>();
                        map_details.put("type", 4);
                        map_details.put("text", R.string.establishment_details);
                        list_tabs.add(map_details);
                        ((AuMenuApp) getApplication()).GATracker("side_view", json.getInt("id"), null);
                        
                        ViewPager front_section = (ViewPager) findViewById(R.id.viewpager);
                        // The adapter takes the tab list and the establishment id, and builds each
                        // tab's page from them.
                        front_section.setAdapter(new AuMenuFrontPagerAdapter(MapScreen.this.getSupportFragmentManager(), list_tabs, json.getInt("id")));
                        
                        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.dots);
                        // The indicator is bound to the pager after its adapter is set, so it
                        // shows one dot per tab.
                        indicator.setViewPager(front_section);
                        indicator.setSnap(true);
                        
                        final float density = getResources().getDisplayMetrics().density;
                        indicator.setFillColor(Color.BLACK);
                        indicator.setStrokeColor(Color.BLACK);
                        
                    } catch (Exception ex) {
                        Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + ex.toString());
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // On failure the loading dialog closes and nothing else changes; the sidebar
                    // stays as it was.
                    progress.dismiss();
                    System.out.println("HYPERD FAILED");
                    System.out.println("HYPERD " + statusCode);
                    System.out.println("HYPERD " + errorResponse);
                }
                
                // An error page that is not JSON, such as HTML, ends the same way.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Passes non-JSON failures to the JSON failure handler with a null body so
                    // both close the dialog and log.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }
}
