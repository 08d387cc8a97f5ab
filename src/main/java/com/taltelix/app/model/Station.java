/*
 * A charging station at a site, with its chargers collected by id. Its type is derived from the
 * description text, and prepareCharger returns the listed charger for an id or creates and
 * registers a new one.
 */
package com.taltelix.app.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Station extends StatusHolder implements StationHolder {

    public String siteId;

    public Charger charger;
    public List<Charger> chargerList = new ArrayList<Charger>();
    public LatLng position;
    public String label;
    public String address = "";
    public String address2 = "";
    public String description;

    public String model;

    private Site site;

    public Station() {}

    /**
     * Copies the site id from the parent, so parent must be non-null.
     */
    public Station(Site parent) {
        this.site = parent;
        this.siteId = parent.getSiteId();
    }

    public boolean isARC() {
        return getStationType() == StationType.ARC;
    }

    @Override
    public StationType getStationType() {
        // A case-insensitive match of ARC anywhere in description gives ARC; a null or any other
        // description gives EVGO.
        if (description == null || !description.toUpperCase().contains("ARC")) {
            return StationType.EVGO;
        }
        return StationType.ARC;
    }

    public Site getSite() {
        return site;
    }

    /**
     * Reuses a listed charger with the same id, and only a newly created charger becomes the
     * charger field. Every listed charger needs a non-null id for equals.
     */
    public Charger prepareCharger(String chargerId) {
        for (Charger charger : chargerList) {
            if (charger.id.equals(chargerId)) {
                return charger;
            }
        }
        Charger c = new Charger(this);
        c.id = chargerId;
        chargerList.add(c);
        this.charger = c;
        return c;
    }

}
