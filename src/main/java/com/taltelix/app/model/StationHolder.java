/*
 * Common view of a station's type and availability; Station implements it.
 */
package com.taltelix.app.model;

public interface StationHolder {

    StationType getStationType();

    boolean isAvailable();

}
