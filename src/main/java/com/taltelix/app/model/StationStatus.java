/*
 * Pairs two StatusLevel values, l2 and dcfc, with no behaviour.
 */
package com.taltelix.app.model;

public class StationStatus {
    public StatusLevel l2;
    public StatusLevel dcfc;
}
