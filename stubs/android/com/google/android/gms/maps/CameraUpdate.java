// Stand-in for Google Maps' CameraUpdate: a camera change made by CameraUpdateFactory, worked out against the map's current camera, size and padding when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** Returns the camera this update leads to from the map's present state. */
    abstract CameraPosition apply(GoogleMap map);
}
