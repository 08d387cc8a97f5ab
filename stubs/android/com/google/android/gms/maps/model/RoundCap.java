// Stand-in for Google Maps' RoundCap: a semicircular polyline cap.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {

    public RoundCap() {
    }
}
