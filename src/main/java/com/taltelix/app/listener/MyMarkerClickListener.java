/*
 * Callback type for map marker clicks, where onClick returns a boolean to its caller.
 */
package com.taltelix.app.listener;

import com.google.android.gms.maps.model.Marker;

public abstract class MyMarkerClickListener {
    public abstract boolean onClick(Marker marker);
}
