/*
 * Supplies Google Maps info windows. The car marker gets a blank layout inflated from resources,
 * and every other marker falls back to the map's default window.
 */
package com.taltelix.app.map;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private Context context = null;

	public MyInfoWindowAdapter(Context context) {
		this.context = context;
	}

    @Override
    public View getInfoWindow(Marker marker) {
        // The marker is compared with the one held by App.mapController. The context must be an
        // Activity, or the cast throws ClassCastException.
        if (marker.equals(App.mapController.getCarMarker())) {
            return ((Activity)context).getLayoutInflater().inflate(R.layout.info_window_blank, null);
        } else {
            return null;
        }
	}

	/**
	 * Returning null here as well leaves the default contents for any marker that getInfoWindow
	 * returned null for.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
