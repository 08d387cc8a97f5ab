/*
 * Runs one step of the station-recommendation flow. The constructor picks the origin and SOC,
 * marks the instance invalid if it cannot, and otherwise requests recommended stations toward the
 * search destination. The answer fills a RecommendStationManager, narrows which stations the
 * repository shows, switches the driving-range overlays, fills the header and panels, and fits the
 * camera. Picking a trip-plan station locks it and creates a child controller whose origin is that
 * station, so controllers and stations form parent chains. navigation() walks that chain into
 * ordered waypoints for the map navigation call and posts a CSV log of the choice. close() clears
 * this step and every child step.
 */
package com.taltelix.app.controller.navigation;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.AppController;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.controller.MapController;
import com.taltelix.app.controller.SearchBoxController;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendStationController extends AppController {

    private SearchBoxController searchBoxController;

    /**
     * Holds this step's stations; it is cleared and refilled on each successful answer.
     */
    private RecommendStationManager recommendStationManager = new RecommendStationManager();
    /**
     * The next step of the trip, created once a trip-plan station is chosen; close() cascades into
     * it.
     */
    private RecommendStationController childRecommendStationController;
    /**
     * The station this step starts from; null for the first step, which starts at the car.
     */
    private RecommendStation parentRecommendStation = null;

    /**
     * False when setup or the lookup failed; set from the constructor and from the answer handler.
     */
    public boolean isValid = true;

    public boolean inTripPlanner;
    /**
     * True for a step whose starting station does not need another stop. That step skips the
     * lookup and only shows the chain built so far.
     */
    private boolean isFinalWaypoint = false;

    public LatLng origin;
    public int soc;
    private int num;

    /**
     * A null parent controller starts a fresh search from the car. Otherwise this is a follow-up
     * step from parentRecommendStation.
     */
    public RecommendStationController(
            SearchBoxController searchBoxController,
            RecommendStationController parentRecommendStationController,
            RecommendStation parentRecommendStation) {
        this.searchBoxController = searchBoxController;
        this.parentRecommendStation = parentRecommendStation;
        if (parentRecommendStationController == null) {
            this.inTripPlanner = false;

            // -1 means no SOC was entered. The dialog offers the SOC input, and the early return
            // skips both the range update and the request.
            if (App.getSoc() == -1) {
                confirm("SOC Data Error", getString(R.string.soc_not_entered_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                App.wizardController.initInputSoc();
                            }
                        }, null);
                isValid = false;
                return;
            } else {
                LatLng position = App.mapController.getCarPosition();
                // Without a car position there is no origin, so setup stops here as well.
                if (position == null) {
                    alert("Error", "cannot get car position.");
                    isValid = false;
                    return;
                }

                this.origin = position;
            }

            this.soc = App.getSoc();
            this.num = 0;
        } else {
            this.inTripPlanner = true;

            // Follow-up steps send a fixed SOC of 80 and num 1, where the first step sends 0.
            this.soc = 80;
            this.num = 1;
            this.origin = parentRecommendStation.position;
        }
        // The && short-circuits, so the null parent station of a first step is never dereferenced.
        this.isFinalWaypoint = inTripPlanner && !parentRecommendStation.isTripPlan;
        App.drivingRangeRecommend.update(this.soc, this.origin);

        findRecommendedStations();
    }

    private void findRecommendedStations() {
        // The destination is read once here, so the request and the camera bounds use the same
        // point.
        final LatLng destinationPosition = searchBoxController.destinationMarker.getPosition();

        App.webApiClient.asyncRequest(false, new WebApiTask() {
            @Override
            public String doRequest() throws IOException {
                // Returning null skips the network call; onSuccess then adds no stations and shows
                // the ancestor chain instead.
                if (isFinalWaypoint) {
                    return null;
                }

                return App.webApiClient.stationsRecommend
                        (origin, destinationPosition, soc, num);
            }

            @Override
            public void onSuccess(String result) {
                App.track("recommend_stations");

                L.d("result=" + result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray objects = jsonObject.getJSONArray("objects");
                        // An empty list ends the step before any overlay or panel changes.
                        if (objects.length() == 0) {
                            isValid = false;
                            RecommendStationController.alert("", "No stations found.");
                            return;
                        }

                        // The normal range state is saved before it is hidden, and the recommend
                        // range is shown with its button.
                        App.drivingRange.saveState();
                        App.drivingRange.setVisible(false);
                        App.drivingRangeRecommend.setVisibleButton(true);
                        App.drivingRangeRecommend.setVisible(true);

                        recommendStationManager.clear();

                        for (int i = 0; i < objects.length(); i++) {
                            JSONObject each = objects.getJSONObject(i);
                            RecommendStation recommendStation = new RecommendStation(each, RecommendStationController.this);
                            // Linking each new station to this step's start extends the chain that
                            // navigationToGMap walks later.
                            recommendStation.parent = parentRecommendStation;
                            recommendStationManager.add(recommendStation);
                            // Registers a listener that does nothing on selection.
                            recommendStation.setOnSelectedListener(new RecommendStation.OnSelectedListener() {
                                @Override
                                public void OnSelected(RecommendStation recommendStation) {
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        L.e(ex);
                        // A malformed answer is reported like a failed request.
                        isValid = false;
                        alert("Error", ex.getMessage());
                        return;
                    }
                }

                // Collects the ids of the whole earlier chain and of the new stations, and passes
                // them with false to setVisibleAllStations.
                List<String> stationIds = new ArrayList<>();

                RecommendStation s;
                for (s = parentRecommendStation; s != null; s = s.parent) {
                    stationIds.add(s.id);
                }
                for (String stationId : recommendStationManager.getStationIds()) {
                    stationIds.add(stationId);
                }
                App.siteRepository.setVisibleAllStations(false, stationIds.toArray(new String[0]));

                if (inTripPlanner) {
                    selectContents(0, null, R.id.lRecommendTripPlannerInfo, null);
                    showTripPlannerFooter();

                    Event.trigger("TRIP_PLANNER_TUTORIAL2");
                } else {
                    selectContents(0, null, R.id.lRecommendSelectMessage, null);

                    // The first tutorial event fires only when hasTripPlaner() is true.
                    if (recommendStationManager.hasTripPlaner()) {
                        Event.trigger("TRIP_PLANNER_TUTORIAL1");
                    }
                }

                showHeaderBar("Recommended Stations", new Runnable() {
                    @Override
                    public void run() {
                        App.track("recommend_stations,recommend,click,btn_back");
                        back();
                    }
                });
                setHeaderBackgroundColor(Controller.getColor(R.color.header_bar_background_light));


                // A final step frames its ancestor chain, because it loaded no new stations.
                Collection<RecommendStation> recommendStations;
                if (isFinalWaypoint) {
                    recommendStations = parentRecommendStation.getAncestorStations();
                } else {
                    recommendStations = recommendStationManager.getRecommendStations();
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(destinationPosition);
                builder.include(origin);

                for (RecommendStation r : recommendStations) {
                    builder.include(r.position);
                }

                LatLngBounds latLngBounds = builder.build();
                // The heading runs from the northeast to the southwest corner. A tall box heads
                // roughly south (about ±180°), so |heading| ≥ 135 and padding is 100 dp. A wide
                // box heads roughly west (about -90°), giving 64 dp.
                double heading = SphericalUtil.computeHeading(latLngBounds.northeast, latLngBounds.southwest);
                L.d("heading=" + heading);

                double absHeading = Math.abs(heading);
                int dp;
                if (absHeading <= 45.0 || 135.0 <= absHeading) {
                    dp = 100;
                } else {
                    dp = 64;
                }

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                        latLngBounds,
                        (int) Util.dpToPixels(getActivity(), dp)
                );
                App.mMap.animateCamera(cameraUpdate);
            }

            @Override
            public void onError(String errorMessage) {
                alert("Error", errorMessage);
            }

        });
    }

    /**
     * Rebuilds the trip summary: the destination row first, then each earlier stop from the
     * nearest back to the first.
     */
    private void showTripPlannerFooter() {
        ViewGroup routeInfo = findViewById(R.id.lRouteInfo);
        routeInfo.removeAllViews();

        ViewGroup child = createView(R.layout.recommend__route_item, routeInfo);
        TextView tvRouteName = child.findViewById(R.id.tvRouteName);
        TextView tvRouteAddress = child.findViewById(R.id.tvRouteAddress);
        tvRouteName.setText(App.searchBoxController.lastDestinationName);
        tvRouteAddress.setText(App.searchBoxController.lastDestinationAddress);

        RecommendStation s;
        for (s = parentRecommendStation; s != null; s = s.parent) {
            child = createView(R.layout.recommend__route_item, routeInfo);
            tvRouteName = child.findViewById(R.id.tvRouteName);
            tvRouteAddress = child.findViewById(R.id.tvRouteAddress);
            tvRouteName.setText(s.label);
            tvRouteAddress.setText(s.address2);
        }

        // Shifts the list down 64 dp per row beyond the first; destination plus two stops gives
        // 128 dp.
        routeInfo.setTranslationY(Util.dpToPixels(getActivity(), (routeInfo.getChildCount() - 1) * 64));

        // Set "cancel" listener
        findViewById(R.id.tvTripPlannerCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });


        // Set "navigate" listener
        findViewById(R.id.tvTripPlannerNavigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates through the chain that ends at this step's start, with no further
                // prompt.
                navigation(parentRecommendStation, true);
            }
        });

        App.drivingRangeRecommend.setVisibleButton(true);
        App.drivingRangeRecommend.setVisible(true);
    }

    /**
     * Returns to the place search results.
     */
    private void back() {
        searchBoxController.showPlaceSearchResult(true);
    }

    /**
     * Every path ends in the same runnable: a possible map-launch confirmation, then the log and
     * the navigation. Only a trip-plan station can instead open a further planning step.
     */
    public void navigation(final RecommendStation recommendStation, boolean isSkipConfirm) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                confirmLaunchGoogleMapIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        sendRecommendNavigationLog(recommendStation);
                        navigationToGMap(recommendStation);
                    }
                });
            }
        };

        // Callers that already confirmed, such as the footer's navigate button, go straight to
        // navigation.
        if (isSkipConfirm) {
            runnable.run();
            return;
        }

        if (recommendStation == null || !recommendStation.isTripPlan) {
            runnable.run();
            return;
        }

        // Links the station to this step's start before locking it. The new child controller then
        // records the full chain in its stations' parents.
        Runnable tripPlannerRunnable = new Runnable() {
            @Override
            public void run() {
                App.stationInfoController.close();
                recommendStation.setParent(parentRecommendStation);
                lock(recommendStation);

                childRecommendStationController = new RecommendStationController
                        (searchBoxController, RecommendStationController.this, recommendStation);
            }
        };

        // Inside an active trip plan, planning continues without asking. The first time, the user
        // chooses, and declining navigates directly to the station.
        if (recommendStation.recommendStationController.inTripPlanner) {
            tripPlannerRunnable.run();
        } else {
            String title = "Trip planner";
            String message = "You will need to stop at several charging stations to reach the destination." +
                    " Do you want to plan a trip via several charging stations?";
            confirm(title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    tripPlannerRunnable.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Locks the chosen station, which also flips its selection, and hides the markers of every
     * other station in this step.
     */
    private void lock(RecommendStation recommendStation) {
        recommendStation.lock();

        for (RecommendStation s : recommendStationManager.getRecommendStations()) {
            if (s != recommendStation) {
                s.setVisible(false);
            }
        }
    }

    /**
     * Restores every station's normal look and shows their markers again.
     */
    private void unlock() {
        for (RecommendStation s : recommendStationManager.getRecommendStations()) {
            s.unlock();
            s.setVisible(true);
        }
    }

    /**
     * The posted result is ignored, and failures are only logged.
     */
    private void sendRecommendNavigationLog(final RecommendStation recommendStation) {
        final LatLng destinationMarkerPosition =
                searchBoxController.destinationMarker.getPosition();
        App.webApiClient.asyncRequest(false, new WebApiTask() {
            @Override
            public String doRequest() throws IOException {
                String csv =
                        "time,latitude,longitude,alt,SOC,to_latitude,to_longitude,wp_latitude,wp_longitude," +
                                "station_id,station_type,ticket_id,destination\r\n";

                // Locale.US keeps decimal points as dots so the CSV columns stay intact. An
                // unknown SOC is written as an empty field, and commas in the destination name
                // become spaces to keep the column count fixed.
                csv += String.format(Locale.US, "%d.000000,%f,%f,%f,%s,%f,%f,%f,%f,%s,%s,%s,%s",
                        System.currentTimeMillis() / 1000,
                        App.mapController.carPosition.latitude,
                        App.mapController.carPosition.longitude,
                        MapController.currentAlt,
                        App.getSoc() == -1 ? "" : String.valueOf(App.getSoc()),
                        destinationMarkerPosition.latitude,
                        destinationMarkerPosition.longitude,
                        recommendStation.position.latitude,
                        recommendStation.position.longitude,
                        recommendStation.id,
                        recommendStation.description,
                        "", // ticket_id
                        searchBoxController.lastDestinationName.replaceAll(",", " "));

                L.d("CSV(RecommendNavigation)=" + csv);

                return App.webApiClient.navigationLog(csv);
            }

            @Override
            public void onError(String errorMessage) {
                L.e(errorMessage);
            }

            @Override
            public void onSuccess(String result) {
            }

        });
    }

    /**
     * For chosen station C with parents B then A, the walk gives [C, B, A], and reversing yields
     * A, B, C in driving order.
     */
    private void navigationToGMap(RecommendStation recommendStation) {
        List<LatLng> waypointPositionList = new ArrayList<>();
        for (; recommendStation != null; recommendStation = recommendStation.parent) {
            waypointPositionList.add(recommendStation.position);
        }
        Collections.reverse(waypointPositionList);

        App.mapController.navigation
                (searchBoxController.destinationMarker.getPosition(),
                        searchBoxController.destinationMarker.getTitle(),
                        waypointPositionList.toArray(new LatLng[0]));

        // After navigation starts, the recommendation UI and destination marker are removed and
        // all stations are shown again.
        closeHeaderBar();
        closeContents();
        searchBoxController.removeDestinationMarker();
        searchBoxController.removeRecommendStations();
        App.siteRepository.setVisibleAllStations(true);
    }

    /**
     * Clears this step's stations, then closes each later step in turn down the child chain.
     */
    public void close() {
        recommendStationManager.clear();
        if (childRecommendStationController != null) {
            childRecommendStationController.close();
        }
    }

}
