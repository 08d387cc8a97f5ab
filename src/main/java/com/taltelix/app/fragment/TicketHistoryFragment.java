/*
 * Shows the detail of one past ticket, passed in the arguments under "ticketHistory": the station
 * name, a two-line address and a map. The map is a SupportMapFragment added as a child fragment.
 * Once the map is ready, the first camera change adds markers for the car position and the site
 * and fits the camera to them. The listener then removes itself.
 */
package com.taltelix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.model.StationType;
import com.taltelix.app.model.TicketHistory;
import com.taltelix.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketHistoryFragment extends AppFragment {

    /**
     * A new map fragment is created on each showHistoryDetail call and put into the map container.
     */
    private SupportMapFragment mMapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateRootView(inflater, container, R.layout.navigation_history_detail);

        Bundle args = getArguments();
        TicketHistory ticketHistory = (TicketHistory) args.getSerializable("ticketHistory");
        showHistoryDetail(ticketHistory);
        return rootView;
    }

    /**
     * Shared styling for a history box. Any station type other than EVGO gets the ARC logo and an
     * ARC background: the list background when onList is true, the station info one otherwise.
     * EVGO stations keep the inflated look.
     */
    private void commonSetValue(View v, TicketHistory ticketHistory, final boolean onList) {
        if(!ticketHistory.getStationType().equals(StationType.EVGO)) {
            v.setBackgroundResource(onList ? R.drawable.history__arc : R.drawable.station_info__drive_the_arc__bg);
            ImageView iv = v.findViewById(R.id.ivHistoryLogo);
            iv.setImageResource(R.drawable.arc_logo_history);
        }

        setTextView((TextView) v.findViewById(R.id.tvHistoryStationName), ticketHistory.getLabel());
    }


    private void showHistoryDetail(final TicketHistory ticketHistory) {
        View v = findViewById(R.id.lHistoryBoxDetail);

        commonSetValue(v, ticketHistory, false);

        setTextView((TextView) v.findViewById(R.id.tvHistoryDetailAddressLine1), ticketHistory.getAddressTextLine1());
        setTextView((TextView) v.findViewById(R.id.tvHistoryDetailAddressLine2), ticketHistory.getAddressTextLine2());

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        mMapFragment = SupportMapFragment.newInstance();
        transaction.replace(R.id.lMapHistoryDetail, mMapFragment);
        // Committing while allowing state loss keeps this from throwing if the host state has
        // already been saved. The commit is scheduled rather than run immediately.
        transaction.commitAllowingStateLoss();

        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The markers and camera fit wait for the first camera change, and the listener
                // clears itself at the end, so markers are added only once.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // A top padding of 164 dp is set before the camera move, so the fitted
                        // points are framed in the map area below it.
                        int topPadding = (int) Util.dpToPixels(getActivity(), 164);
                        googleMap.setPadding(0, topPadding, 0, 0);

                        // Only known positions are added, so the list holds zero, one or two
                        // points.
                        List<LatLng> points = new ArrayList<>();

                        LatLng carPos = App.mapController.getCarPosition();
                        if (carPos != null) {
                            googleMap.addMarker(new MarkerOptions()
                                    .position(carPos)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_here)));
                            points.add(carPos);
                        }

                        LatLng sitePos = ticketHistory.getSitePosition();
                        if (sitePos != null) {
                            googleMap.addMarker(new MarkerOptions()
                                    .position(sitePos)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_destination)));
                            points.add(sitePos);
                        }

                        CameraUpdate cameraUpdate = AppUtil.createCameraUpdate(getActivity(), points);
                        googleMap.moveCamera(cameraUpdate);

                        googleMap.setOnCameraChangeListener(null);
                    }
                });
            }
        });
    }

    private void setTextView(TextView textView, String text) {
        textView.setText(text);
    }

}
