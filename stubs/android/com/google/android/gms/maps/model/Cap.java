// Stand-in for Google Maps' Cap: the shape drawn at a polyline's start or end.
package com.google.android.gms.maps.model;

public class Cap {

    Cap() {
    }
}
