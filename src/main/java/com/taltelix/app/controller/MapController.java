/*
 * Sets up the main map screen once the map is ready: it creates the shared controllers stored on
 * App, adds a hidden car marker, wires the camera, click and marker listeners, and starts location
 * updates. Each location fix moves the car marker and, for logged-in users, appends at most one
 * row per minute to an hourly CSV log file, then uploads older hourly files to the server one
 * request at a time. Map snapshots, taken after load and whenever the camera stops, are handed to
 * each visible BlurredFrameLayout found in the view tree. onMapReady must run before the other
 * methods, because they read App.mMap, carMarker and the snapshot buffer it prepares.
 */
package com.taltelix.app.controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.listener.MyMarkerClickListener;
import com.taltelix.app.map.MyInfoWindowAdapter;
import com.taltelix.app.repository.SiteRepository;
import com.taltelix.util.Event;
import com.taltelix.util.GoogleMapUtil;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.taltelix.util.customview.BlurredFrameLayout;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapController extends AppController implements OnMapReadyCallback, GoogleMap.SnapshotReadyCallback {

    /**
     * Reusable snapshot buffer sized to the map view in onMapLoaded; it stays null until the map
     * has finished loading.
     */
    private Bitmap bitmap;
    /**
     * Marker for the device position; it is created hidden at 0,0 with zIndex -1 and becomes
     * visible through moveCarMarker on the first position update.
     */
    private Marker carMarker;
    /**
     * Last position passed to setCarPosition; it is null until the first fix, and both navigation
     * overloads check it before building a route.
     */
    public LatLng carPosition;
    /**
     * Altitude of the latest logged fix; it is only written inside the per-minute logging path, so
     * fixes that are not logged leave it unchanged.
     */
    public static double currentAlt;
    /**
     * Makes updateCarPosition centre the camera only on the first fix; later fixes move the marker
     * but leave the camera alone.
     */
    private boolean cameraPositionUpdated = false;

    /**
     * Per-marker click handlers used by the marker click listener; clicks on markers not in this
     * map are consumed with no action.
     */
    public Map<Marker, MyMarkerClickListener> markerEvents = Util.newHashMap();

    /**
     * Blur targets collected from the view tree after the map loads, without duplicates;
     * onSnapshotReady blurs the visible ones.
     */
    private List<BlurredFrameLayout> blurredFrameLayoutList = new ArrayList<>();

    /**
     * Non-null once initGPS has registered for updates; initGPS checks it to avoid registering
     * twice, and removeLocationListener uses it to unregister.
     */
    private LocationListener locationListener = null;
    /**
     * Raw Location from the most recent callback, stored before any filtering or logging.
     */
    public Location lastLocationReference = null;

    /**
     * Created in onMapReady; moveToPlace needs it to be set.
     */
    public PlacesClient placesClient;

    /**
     * Builds every controller the screen relies on, then installs the map listeners and the car
     * marker before initGPS, because the location path moves that marker.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        L.d("onMapReady");

        App.track("map");

        googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter(getActivity()));

        // App.mMap is shared through App; jump, updateCarPosition and updateBlur all read it
        // later.
        App.mMap = googleMap;
        App.siteRepository = new SiteRepository();
        App.siteRepository.init();
        App.stationInfoController = new StationInfoController();
        App.chargerInfoController = new ChargerInfoController();
        App.socInfoController = new SocInfoController();
        App.hereBtnController = new HereButtonController();
        App.filterBtnController = new FilterButtonController();
        App.menuController  = new MenuController();
        App.qrController = new QRController();
        App.activateChargerController = new ActivateChargerController();
        App.drivingRange = new DrivingRangeController(R.id.lRangeButton);
        App.drivingRangeRecommend = new DrivingRangeController(R.id.lRangeButtonRecommend);
        App.tutorialController = new TutorialController(findViewById(R.id.lTutorialContainer));
        App.discountRateController = new DiscountRateController();
        App.discountRateControllerTripPlanner = new DiscountRateController();

        // Places must be initialized with the API key resource before a client is created.
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        placesClient = Places.createClient(getActivity());


        App.searchBoxController = new SearchBoxController();
        App.searchBoxController.start();

        // updateSocUi skips null controllers, but both exist by this point, so both refresh.
        updateSocUi();

        // initial position
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(GoogleMapUtil.SAN_JOSE).zoom(10).build()));

        // Only after loading does the map view have a real size, so the snapshot buffer is
        // allocated here at the view's width and height.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                View mapView = App.mMapFragment.getView();
                bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);

                // The first snapshot is delayed 300 ms and taken without the buffer; its result
                // goes to onSnapshotReady like the later ones.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.snapshot(MapController.this);
                    }
                }, 300);

                BlurredFrameLayout blurViewSearchBox = MapController.this.findViewById(R.id.lSearchBox);
                blurViewSearchBox.setCornerRadius(Util.dpToPixels(MapController.this.getActivity(), 2));

                ViewGroup rootView = Util.findRootViewGroup(MapController.this.getActivity());
                // Walks the whole activity view tree and records each BlurredFrameLayout; the
                // contains check stops a repeated load from adding the same view twice.
                Util.walkViewGroup(rootView, new Util.WalkViewGroupListener() {
                    @Override
                    public void callback(View view) {
                        if( view instanceof BlurredFrameLayout ) {
                            if( !blurredFrameLayoutList.contains(view) ) {
                                blurredFrameLayoutList.add((BlurredFrameLayout) view);
                            }
                        }
                    }
                });
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // While the camera moves, the driving range is blocked and the car marker's
                // rotation is set to the negative camera bearing, for example bearing 90 gives
                // rotation -90.
                App.drivingRange.tempBlocking();

                carMarker.setRotation(-googleMap.getCameraPosition().bearing);

                App.hereBtnController.onCameraMoved();
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Each time the camera settles, a new snapshot is drawn into the reused buffer so
                // the blur layers are refreshed.
                googleMap.snapshot(MapController.this, bitmap);
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                App.searchBoxController.onMapClick();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Dispatches to the handler registered for this marker and returns its result;
                // returning true for unknown markers marks the click as handled, so the map's
                // default marker behaviour does not run.
                if( markerEvents.containsKey(marker) ) {
                    return markerEvents.get(marker).onClick(marker);
                }
                return true;
            }
        });

        // Starts hidden at 0,0 so it appears only once a real position arrives; zIndex -1 draws it
        // below markers left at the default zIndex of 0.
        carMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_here))
                        .anchor(0.5f, 0.5f)
                        .position(new LatLng(0, 0))
                        .visible(false)
                        .draggable(false)
                        .zIndex(-1)
        );

        // initGPS can call updateCarPosition straight away, which needs carMarker, so it runs
        // after the marker exists.
        initGPS();

        prepareLoading();
        prepareLoading2();

        closeContents();

        // header と footer の幅を
        googleMap.setPadding(0, (int) Util.dpToPixels(getActivity(), 48), 0, (int) Util.dpToPixels(getActivity(), 38));

        // Must exist before updateUiRelatedWithLoginState below, which calls showOrUpdate on it.
        App.informationController = new InformationController();
        App.informationController.init();

        // Closing the driving-range tutorial makes the information view show or update with true.
        Event.addOnEventListener("TUTORIAL_DRIVING_RANGE:CLOSE", new Runnable() {
            @Override
            public void run() {
                App.informationController.showOrUpdate(true);
            }
        });

        // Passing true here makes the information view show on first load; later refreshes through
        // the no-argument overload pass false.
        updateUiRelatedWithLoginState(true);

        App.discountRateController.init(R.id.lDefaultFooter, true);
        App.discountRateControllerTripPlanner.init(R.id.lRecommendTripPlannerInfo, false);

        // One-shot flag: it is cleared before the delayed show so a later call does not open the
        // account setting screen again; the 1000 ms delay uses the inherited handler.
        if( App.shouldGoToEVgoAccountSetting ) {
            App.shouldGoToEVgoAccountSetting = false;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    App.evgoAccountController.show();
                }
            }, 1000);
        }
    }

    /**
     * Refresh after a login-state change without forcing the information view.
     */
    public void updateUiRelatedWithLoginState() {
        updateUiRelatedWithLoginState(false);
    }

    /**
     * Re-applies everything that depends on App.isLogined: the driving range is enabled only when
     * logged in and the sign-up link is shown only when logged out. A pending App.loginListener
     * runs once and is cleared so it cannot run again. Ends by firing ON_MAP_READY, so that
     * event's listeners hear it on every call, not just the first.
     */
    public void updateUiRelatedWithLoginState(boolean showInfo) {
        App.navigationDrawerController.start();
        App.socInfoController.setVisible(true);

        App.drivingRange.setEnable(App.isLogined);

        View tvGoSignUp = findViewById(R.id.tvGoSignUp);
        tvGoSignUp.setVisibility(App.isLogined ? View.GONE : View.VISIBLE);
        tvGoSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.openLoginForm(null);
            }
        });

        if( App.loginListener != null ) {
            App.loginListener.run();
            App.loginListener = null;
        }

        // The recommend range button is hidden again on every refresh.
        View lRangeButtonRecommend = findViewById(R.id.lRangeButtonRecommend);
        lRangeButtonRecommend.setVisibility(View.GONE);

        App.informationController.showOrUpdate(showInfo);

        Event.trigger(getString(R.string.ON_MAP_READY));
    }

    /**
     * Animates the camera by default.
     */
    private void updateCarPosition(LatLng position) {
        updateCarPosition(position, true);
    }

    /**
     * Shows the marker at the position on every call but moves the camera only on the first one,
     * keeping the current zoom; the last-known fix in initGPS passes false so the camera jumps
     * without animation.
     */
    private void updateCarPosition(LatLng position, boolean animateCamera) {
        L.d("updateCarPosition position="+position.toString());

        moveCarMarker(position);
        if(!cameraPositionUpdated) {
            if( animateCamera ) {
                App.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, App.mMap.getCameraPosition().zoom));
            }else{
                App.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, App.mMap.getCameraPosition().zoom));
            }
            cameraPositionUpdated = true;
        }
        setCarPosition(position);
    }

    /**
     * Registers for updates through the best enabled provider that matches coarse accuracy and low
     * power. If a listener is already registered it returns; if no provider is enabled it logs
     * this to Crashlytics and returns with locationListener still null, so a later call tries
     * again.
     */
    public void initGPS() {
        if( locationListener != null ) return;

        // get initial car position
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = locationManager.getBestProvider(criteria, true);
        if( provider == null ) {
            Crashlytics.log("getBestProvider is null.");
            return;
        }
        L.d("location provider = "+provider);

        // With useDummyLocation returning false, the last known fix, if there is one, places the
        // marker and camera before live updates arrive.
        if(useDummyLocation()) {
            updateCarPosition(GoogleMapUtil.MILPITAS);
        }else{
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                L.d("lastKnownLocation = " + location.toString());
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                updateCarPosition(position, false);
            }
        }

        L.d("Provider: " + provider);
        // A minimum time of 0 and a minimum distance of 0 ask for every update the provider
        // delivers.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener = new LocationListener() {
            // Last minute and hour stamps that were logged; they enforce the one-row-per-minute
            // limit and trigger the hourly upload.
            private String preMinute = null;
            private String preHour = null;

            @Override
            public void onLocationChanged (Location location) {
                lastLocationReference = location;

                L.d("onLocationChanged:location="+location.toString());

                double lat;
                double lng;

                // In the dummy branch the fix is ignored and carPosition, or 0,0, is reused;
                // otherwise each fix goes to updateCarPosition.
                if(useDummyLocation()) {
                    if( carPosition != null ) {
                        lat = carPosition.latitude;
                        lng = carPosition.longitude;
                    }else{
                        lat = 0;
                        lng = 0;
                    }
                }else{
                    lat = location.getLatitude();
                    lng = location.getLongitude();

                    LatLng position = new LatLng(lat, lng);
                    updateCarPosition(position);
                }

                // A position of exactly 0,0 is neither logged nor uploaded.
                if (lat == 0 && lng == 0) {

                } else {
                    L.d("gps dummy="+useDummyLocation()+" lat=" + lat + " lng=" + lng);
                    if( App.isLogined ) {
                        // log at most once per minute
                        String minutes = (String) DateFormat.format("yyyyMMddHHmm", Calendar.getInstance());
                        // The yyyyMMddHHmm stamps are compared, so a second fix within the same
                        // clock minute returns here and nothing below runs for it, including the
                        // currentAlt update.
                        if( minutes.equals(preMinute) ) return;
                        preMinute = minutes;

                        // Without external storage write permission nothing is written, but
                        // preMinute has already advanced, so the next attempt waits for the next
                        // minute.
                        if (!Util.checkPermission(MapController.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, null)) {
                            L.d("gps log : no permission");
                            return;
                        }

                        // One file per clock hour, named from the yyyyMMddHH stamp plus _gps.log;
                        // the header row is written only when the file does not exist yet.
                        String dirName = getTempDirectoryName();
                        String hour = (String) DateFormat.format("yyyyMMddHH", Calendar.getInstance());
                        String logFilePath = dirName + hour + "_gps.log";

                        File gpsLogFile = new File(logFilePath);
                        if (!gpsLogFile.exists()) {
                            Util.appendFileContents(gpsLogFile, "time,latitude,longitude,alt,SOC\r\n");
                        }

                        long time = System.currentTimeMillis() / 1000;
                        double alt = location.getAltitude();

                        // Each row holds epoch seconds with a fixed .000000 fraction, then
                        // latitude, longitude and altitude in US locale so decimals use dots; the
                        // trailing comma leaves the header's SOC column empty.
                        String line = String.format(Locale.US, "%d.000000,%f,%f,%f,", time, lat, lng, alt);
                        L.d("gps log path=%s line=%s", logFilePath, line);
                        Util.appendFileContents(gpsLogFile, line + "\r\n");

                        currentAlt = location.getAltitude();

                        // Only the first logged fix of a new hour goes on to upload, including the
                        // first one after start-up, when preHour is still null.
                        if (hour.equals(preHour)) return;
                        preHour = hour;

                        // 前のファイルを送信する

                        tryToSendGPSFiles(gpsLogFile.getAbsolutePath());
                    }
                }
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        });
    }

    /**
     * Unregisters the listener from initGPS; on API 23 and above it skips removal when neither
     * location permission is granted.
     */
    private void removeLocationListener() {
        if( locationListener == null ) return;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        L.d("MainActivity.on mLocationManager.removeUpdates locationListener="+locationListener);
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                L.e("no location permissions");
                return;
            }
        }
        locationManager.removeUpdates(locationListener);
    }

    /** 前のファイルを送信する */
    private void tryToSendGPSFiles(final String currentLogFilePath) {
        // Scans the temp directory for files ending in _gps.log other than the given path and
        // starts an upload for the first match only. After a successful upload and delete it calls
        // itself again, so files are sent one request at a time until none remain or a request
        // fails.
        File dir = new File(getTempDirectoryName());
        if( !dir.exists() ) return;

        File[] files = dir.listFiles();
        if( files == null ) return;
        for( final File file : files ) {
            if( file.getAbsolutePath().endsWith("_gps.log") && !file.getAbsolutePath().equals(currentLogFilePath) ) { // current file ではないファイルに対してのみ送信
                L.d("try to send gps log="+file.getAbsolutePath());

                // The file is read inside doRequest; on error it is kept and only logged, so it is
                // picked up again on a later hourly trigger.
                App.webApiClient.asyncRequest(true, new WebApiTask() {

                    @Override
                    public String doRequest() throws IOException {
                        String gpsLog = Util.getFiledata(getActivity(), file.getAbsolutePath());
                        return App.webApiClient.userStoreDevice(gpsLog);
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The next file is tried only when the delete succeeds, which also keeps
                        // the same file from being sent again in a loop.
                        if( file.delete() ) {
                            tryToSendGPSFiles(currentLogFilePath);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        L.e(errorMessage);
                    }
                });

                // Stops after one file; further files are handled by the success callback's
                // recursive call.
                break;
            }
        }
    }

    /**
     * Called on every position update; the marker stays hidden until the first one.
     */
    private void moveCarMarker(LatLng position) {
        carMarker.setPosition(position);
        carMarker.setVisible(true);
    }

    public LatLng getCarPosition() {
        return carPosition;
    }

    public void setCarPosition(LatLng latLng) {
        carPosition = latLng;
    }

    /**
     * Only stops location updates; the map and the controllers on App are left as they are.
     */
    public void destroy() {
        removeLocationListener();
    }

    /**
     * Returns false, so initGPS and the location callback use real device fixes.
     */
    private boolean useDummyLocation() {
        return false;
    }

    /**
     * Each controller is skipped while null, so this can be called before onMapReady creates them.
     */
    public void updateSocUi() {
        if( App.socInfoController != null ) {
            App.socInfoController.showSocInfo();
        }
        if( App.drivingRange != null ) {
            App.drivingRange.update();
        }
    }

    /**
     * Animates to the point at the given zoom; the overload with a callback reports when the
     * animation finishes or is cancelled.
     */
    public void jump(LatLng latLng, float zoom) {
        App.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    public void jump(LatLng latLng, float zoom, GoogleMap.CancelableCallback callback) {
        App.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), callback);
    }

    /**
     * Keeps the current zoom level.
     */
    public void jump(LatLng latLng) {
        App.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, App.mMap.getCameraPosition().zoom));
    }

    public Marker getCarMarker() {
        return carMarker;
    }

    /**
     * Opens navigation from the car position to the destination in the maps app's navigation
     * activity, or shows an alert if no position is known yet. Coordinates come from plain double
     * concatenation, so they keep full precision, and zipCode is sent as the q parameter.
     */
    public void navigation(LatLng destination, String zipCode) {
        if( carPosition == null ) {
            alert("Error", getString(R.string.failed_to_get_your_location));
            return;
        }

        String originString = carPosition.latitude + "," + carPosition.longitude;
        String destinationString = destination.latitude + "," + destination.longitude;
        String urlString = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s&q=%s", originString, destinationString, zipCode);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
        startActivity(intent);
    }

    /**
     * Same as above but with stops in between: the waypoints are joined in order with |, for
     * example (1.5, 2.25) and (3, 4) give 1.500000,2.250000|3.000000,4.000000. An empty array
     * gives an empty waypoints parameter.
     */
    public void navigation(LatLng destination, String zipCode, LatLng[] waypoints) {
        if( carPosition == null ) {
            alert("Error", getString(R.string.failed_to_get_your_location));
            return;
        }

        String originString = createLatLngString(carPosition);
        String destinationString = createLatLngString(destination);

        StringBuilder builder = new StringBuilder();
        for( int i=0; i<waypoints.length; i++ ) {
            if( i > 0 ) builder.append("|");
            builder.append(createLatLngString(waypoints[i]));
        }
        String waypointsString = builder.toString();

        String urlString = String.format("https://www.google.com/maps/dir/?api=1&travelmode=driving&origin=%s&destination=%s&waypoints=%s",
                originString, destinationString, waypointsString);
        L.d("gmap url="+urlString);

        urlString = String.format(Locale.ENGLISH, urlString);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
        startActivity(intent);
    }

    /**
     * Six decimal places with a dot separator whatever the device locale, for example 1.5 and 2.25
     * become 1.500000,2.250000.
     */
    private String createLatLngString(LatLng position) {
        return String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude);
    }

    /**
     * Receives every snapshot and blurs each collected layout that is visible at that moment.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        for( BlurredFrameLayout view : blurredFrameLayoutList ) {
            if( view.getVisibility() == View.VISIBLE ) {
                view.blur(bitmap);
            }
        }
    }

    /**
     * Lets other controllers ask for a fresh blur; the snapshot is drawn into the reused buffer.
     */
    public void updateBlur() {
        App.mMap.snapshot(this, bitmap);
    }

    /**
     * Fetches the chosen autocomplete entry by place ID, asking only for ID, name, address and
     * coordinates, and hands the place to the listener. Failures are only logged, and only when
     * they are an ApiException, so the listener is never called on failure.
     */
    public void moveToPlace(SearchBoxController.AutoCompletePlace autocompletePlace, final OnMovedToPlaceListener listener) {
        // Specify the fields to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.builder(autocompletePlace.placeId, placeFields)
                .build();

        placesClient.fetchPlace(request)
                .addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse response) {
                        Place place = response.getPlace();
                        listener.onMoved(place);

                        L.i("Place found: " + place.getName());
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    apiException.getStatusCode();

                    L.e("Place not found: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Callback for moveToPlace; it receives the fetched place.
     */
    public interface OnMovedToPlaceListener {
        void onMoved(Place place);
    }
}
