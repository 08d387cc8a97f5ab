/*
 * Shows a list of recommended charging stations, one row per array entry, with the last entry
 * placed in a separate holder as the station the user first chose. Each row shows a pin icon,
 * discount, distance, name, address, working chargers and wait time. Tapping a row swaps the list
 * for a map of that station, and its back and cancel actions call init again to rebuild the list
 * from the same arguments. A choose action either hands control back through the stored
 * runnableGetTicket (original station) or requests a charging ticket for the recommended one and
 * then opens that station's info. init must run before quit, because quit relies on the runnable
 * that init stores.
 */
package com.taltelix.app.controller;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.RecommendedStation;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.StationType;
import com.taltelix.util.Event;
import com.taltelix.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RecommendedStationsController extends AppController {
    /**
     * Pin drawables indexed as [0 for ARC, 1 for any other type][0 if recommended, 1 if not][0 for
     * no discount, 1 for a partial discount, 2 for a 100 discount], matching the index math in
     * getPinResourceId.
     */
    private static final int[][][] PIN_IDS = {
            {{R.drawable.place_shift__arc__nornal,             R.drawable.place_shift__arc__blank,        R.drawable.place_shift__arc__free},
                    {R.drawable.discount_arc_ok_blank,  R.drawable.discount_arc_ok_blank,    R.drawable.discount_free_ok}},
            {{R.drawable.place_shift__evgo__normal,            R.drawable.place_shift__evgo__blank,       R.drawable.place_shift__evgo__free},
                    {R.drawable.discount_evgo_nodiscount_ok,   R.drawable.discount_evgo_ok_blank, R.drawable.discount_evgo_free_ok}}
    };

    /**
     * Continuation set by init and run by quit once this screen is left toward the original
     * station; it is null until init has been called.
     */
    private Runnable runnableGetTicket;

    /**
     * Tears down this screen's container and header before running the continuation. It is reached
     * from the header confirmation and from choosing the original station's row.
     */
    private void quit() {
        closeContainer();
        closeHeaderBar();
        runnableGetTicket.run();
    }

    /**
     * Builds the whole list screen from scratch, showing a new header and container each time, so
     * the map screen can call it again to return here.
     */
    public void init(
            final RecommendedStation[] recommendedStations, final Site originalSite, final StationType originalStationType,
            Runnable runnableGetTicket) {
        this.runnableGetTicket = runnableGetTicket;

        // The header's back action asks for confirmation; "Yes" quits toward the original station,
        // while "Back" runs an empty runnable and leaves the list in place.
        showHeaderBar("Recommended Stations", new Runnable() {
            @Override
            public void run() {
                Util.confirm(getActivity(), "Charging Station",
                        "Are you sure you want to choose your original station?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                quit();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        },
                        "Yes", "Back");
            }
        });

        showContainer(R.layout.place_shift__recommended_stations__container);

        View lContainer = findViewById(R.id.lContainer);

        ViewGroup recommendedStationsHolder = lContainer.findViewById(R.id.place_shift__recommended_stations_holder);
        ViewGroup originalStationHolder = lContainer.findViewById(R.id.place_shift__original_station_holder);

        // An empty array renders nothing, and the length - 1 index is then never evaluated.
        for (final RecommendedStation recommendedStation : recommendedStations) {
            // The last entry is the originally chosen station
            final boolean isOriginalStation = recommendedStations[recommendedStations.length - 1] == recommendedStation;

            ViewGroup recommendedStationView = createView(
                    R.layout.place_shift__recommended_stations__station,
                    isOriginalStation ? originalStationHolder : recommendedStationsHolder);

            ImageView pinIconImageView = recommendedStationView.findViewById(R.id.recommended_station__station__pin_icon_image_view);

            // Always passes recommended = true, so only the first inner row of PIN_IDS is used
            // here; for example a non-ARC station at 30 resolves to PIN_IDS[1][0][1].
            int pinId = getPinResourceId(recommendedStation.stationType, true, recommendedStation.discountRate);
            pinIconImageView.setImageDrawable(getDrawable(pinId));

            // The number is shown only for rates 1 to 99; at 0 and 100 the whole rate container is
            // hidden and the pin icon alone tells the two apart.
            if (isRateShown(recommendedStation.discountRate)) {
                TextView discountRate = recommendedStationView.findViewById(R.id.recommended_station__station__discount_rate);
                discountRate.setText(String.valueOf(recommendedStation.discountRate));
            } else {
                View discountRateContainer = recommendedStationView.findViewById(R.id.recommended_station__station__discount_rate_container);
                discountRateContainer.setVisibility(View.GONE);
            }

            // A negative distance leaves the layout's own text in place; otherwise 2.34 becomes
            // "2.3" over "mi" on a second line.
            if (recommendedStation.distance >= 0) {
                TextView distance = recommendedStationView.findViewById(R.id.recommended_station__station__distance);
                distance.setText(String.format("%.1f", recommendedStation.distance) + "\nmi");
            }

            recommendedStationView.findViewById(R.id.recommended_station__station__special_discount).setVisibility(
                    recommendedStation.specialDiscount ? View.VISIBLE : View.GONE);

            TextView stationName = recommendedStationView.findViewById(R.id.recommended_station__station__station_name);
            stationName.setText(recommendedStation.name);

            TextView address = recommendedStationView.findViewById(R.id.recommended_station__station__address);
            Util.setUnderline(address);
            address.setText(recommendedStation.address);

            TextView charger = recommendedStationView.findViewById(R.id.recommended_station__station__charger);
            charger.setText(recommendedStation.operativeCharger + " operative");

            TextView waitTime = recommendedStationView.findViewById(R.id.recommended_station__station__wait_time);
            waitTime.setText(AppUtil.convertWaitTimeExpr(recommendedStation.waitTime) + " expected");
            Util.adjustTextViewSize(waitTime, 120);

            // Tapping the row body opens the map view for this station. The choose button handled
            // further down skips the map.
            recommendedStationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the header back action and the cancel button rebuild the list by
                    // calling init with the values captured from the first call.
                    showHeaderBar("Recommended Station", new Runnable() {
                        @Override
                        public void run() {
                            init(recommendedStations, originalSite, originalStationType, runnableGetTicket);
                        }
                    });
                    showContainer(R.layout.recommended_station__map);

                    findViewById(R.id.lContainer).findViewById(R.id.recommended_station__map__cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            init(recommendedStations, originalSite, originalStationType, runnableGetTicket);
                        }
                    });

                    // Choosing from the map goes through the same path as the row's choose button,
                    // so the original station still quits instead of requesting a ticket.
                    findViewById(R.id.lContainer).findViewById(R.id.recommended_station__map__choose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            choose(recommendedStation, isOriginalStation);
                        }
                    });

                    // Looked up now but used only inside the camera callback, where it draws this
                    // station's marker.
                    final Site recommendedSite = App.siteRepository.getSiteMap().get(recommendedStation.siteId);

                    // Puts a new map fragment into the layout's frame. commitAllowingStateLoss
                    // lets the commit go ahead even after the activity has saved its state.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    final SupportMapFragment fragment = SupportMapFragment.newInstance();
                    ft.replace(R.id.recommended_station__map__frame_layout, fragment);
                    ft.commitAllowingStateLoss();

                    fragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            // The camera setup runs on the first camera change, after the map has
                            // a size. The listener then removes itself, so user panning does not
                            // reset the view.
                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    final int EXPANDED_HEADER_HEIGHT = 164;
                                    // 164 dp of top padding, converted to pixels, keeps the
                                    // station clear of the expanded header drawn over the map.
                                    googleMap.setPadding(0, (int) Util.dpToPixels(getActivity(), EXPANDED_HEADER_HEIGHT), 0, 0);

                                    List<LatLng> stationPositions = new ArrayList<>();

                                    LatLng position = recommendedStation.getPosition();

                                    // With no position the list stays empty and no marker is
                                    // drawn.
                                    if (position != null) {
                                        stationPositions.add(position);
                                        recommendedSite.createMarkerForRecommendedStation(recommendedStation, googleMap);
                                    }
                                    CameraUpdate cu = AppUtil.createCameraUpdate(getActivity(), stationPositions);

                                    googleMap.moveCamera(cu);

                                    // After centring on the station, the zoom is reset to the main
                                    // map's current zoom, so this view opens at the scale the user
                                    // was already using. Calling it before the centring move would
                                    // lose that zoom.
                                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(App.mMap.getCameraPosition().zoom);
                                    googleMap.moveCamera(zoom);

                                    googleMap.setOnCameraChangeListener(null);
                                }
                            });
                        }
                    });
                }
            });


            recommendedStationView.findViewById(R.id.recommended_station__station__choose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(recommendedStation, isOriginalStation);
                }
            });
        }

        Event.trigger("RECOMMENDED_STATIONS__SHOW");
    }

    /**
     * For the original station this only leaves the screen. Any other choice sends that station's
     * site, time, discount, special-discount flag, type and event id as a ticket request on the
     * async client.
     */
    private void choose(final RecommendedStation recommendedStation, final boolean isOriginalStation) {
        if (isOriginalStation) {
            quit();
        } else {
            App.webApiClient.asyncRequest(new WebApiTask() {
                @Override
                public String doRequest() throws Exception {
                    App.webApiClient.chargeLinkageChargingChargingTicket(
                            recommendedStation.siteId,
                            recommendedStation.time,
                            recommendedStation.discountRate,
                            recommendedStation.specialDiscount,
                            recommendedStation.stationType,
                            recommendedStation.eventId);
                    return null;
                }

                @Override
                public void onSuccess(String result) {
                    // Closing this screen and opening the station info are deferred into the
                    // getUserOption callback rather than done directly in onSuccess.
                    getUserOption(new Runnable() {
                        @Override
                        public void run() {
                            closeHeaderBar();
                            closeContainer();

                            Site site = App.siteRepository.getSiteMap().get(recommendedStation.siteId);
                            App.stationInfoController.tryShowingStation(site, recommendedStation.stationType);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    // On failure the list stays on screen, so the user can pick again.
                    Util.alert(getActivity(), "Error", message);
                }
            });
        }
    }

    /**
     * Maps a discount to a pin variant: 0 gives subtype 0, 100 gives subtype 2, and every other
     * value, including negatives or values over 100, gives subtype 1.
     */
    private int getPinResourceId(StationType stationType, boolean recommended, int discountRate) {
        int subtype;
        switch (discountRate) {
            case 0:
                subtype = 0;
                break;
            case 100:
                subtype = 2;
                break;
            default:
                subtype = 1;
                break;
        }
        // Any station type other than ARC, null included, selects the second outer index.
        return PIN_IDS[stationType == StationType.ARC ? 0 : 1][recommended ? 0 : 1][subtype];
    }

    /**
     * True only strictly between 0 and 100. Compare the same bounds in getPinResourceId so that
     * text and pin stay consistent.
     */
    private boolean isRateShown(int discountRate) {
        return discountRate > 0 && discountRate < 100;
    }
}
