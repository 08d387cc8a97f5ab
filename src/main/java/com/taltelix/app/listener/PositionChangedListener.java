/*
 * Callback type that receives a LatLng coordinate through onPositionChanged.
 */
package com.taltelix.app.listener;

import com.google.android.gms.maps.model.LatLng;

public abstract class PositionChangedListener {

	public abstract void onPositionChanged(LatLng latLng);
}
