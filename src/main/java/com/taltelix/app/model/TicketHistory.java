/*
 * One past ticket record, with every value kept as a string. Site details are looked up by siteId
 * in App.siteRepository on each call, giving empty text or null when the site is absent.
 */
package com.taltelix.app.model;

import com.taltelix.app.App;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class TicketHistory implements Serializable {
    public String siteId;
    public String date;
    public String type;
    public String state;
    public String discountRate;
    public String chargingTime;
    public String chargeAmount;
    public String cost;
    public String description;

    public StationType getStationType() {
        // A null or unmatched description gives NONE here, not EVGO as in Ticket.
        return StationType.parseAPIString(description);
    }

    public String getLabel() {
        Site site = getSite();
        if (site != null) {
            return site.name;
        }
        return "";
    }

    private Site getSite() {
        return App.siteRepository.getSiteMap().get(siteId);
    }

    public String getAddressTextLine1() {
        Site site = getSite();
        if (site != null) {
            return site.address2;
        }
        return "";
    }

    public String getAddressTextLine2() {
        Site site = getSite();
        if (site != null) {
            return site.address;
        }
        return "";
    }

    public LatLng getSitePosition() {
        Site site = getSite();
        if (site != null) {
            return site.location;
        }
        return null;
    }

}
