/*
 * Serializable recommendation copied from a Bundle's string and int values, with a check for the
 * DriveTheArc station type.
 */
package com.taltelix.app.model;

import android.os.Bundle;

import java.io.Serializable;

public class RecommendedTicket implements Serializable{
    //フィールド
    public String siteId;
    public String stationType;
    public int discountRate;

    public String time;
    public String siteIdFrom;

    /**
     * Missing Bundle keys leave the strings null and discountRate at 0.
     */
    public RecommendedTicket(Bundle bundle) {
        this.siteId = bundle.getString("siteId");
        this.stationType = bundle.getString("stationType");
        this.discountRate = bundle.getInt("discountRate");
        this.time = bundle.getString("time");
        this.siteIdFrom = bundle.getString("siteIdFrom");
    }

    public RecommendedTicket() {
    }

    /**
     * Exact, case-sensitive comparison, where a null stationType counts as not DriveTheArc.
     */
    public boolean isArc() {
        if (this.stationType != null) {
            return this.stationType.equals("DriveTheArc");
        }
        else {
            return false;
        }
    }
}
