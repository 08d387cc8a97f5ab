/*
 * Base ticket tied to a site, with a discount rate and a type read from description.
 */
package com.taltelix.app.model;

public abstract class Ticket implements ITicket {

    public String siteId;

    public String description = null;

    public int discountRate;

    @Override
    public StationType getStationType() {
        // A null description means EVGO, and an unrecognised one parses to NONE.
        if (description == null){
            return StationType.EVGO;
        }
        return StationType.parseAPIString(description);
    }

}
