/*
 * Status codes for history entries, plus a check that an entry is active: non-null, status 0 and
 * remaining time above zero.
 */
package com.taltelix.app.model;

public class PromoTicket extends History {
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_USED = 1;
    public static final int STATUS_CANCELED = 2;
    public static final int STATUS_INVALID = -1;

    /**
     * Accepts any History, not only a PromoTicket. A status of -1 from a missing JSON value counts
     * as inactive.
     */
    public static boolean isActive(History ph) {
        if (ph == null) {
            return false;
        }
        if (ph.status != STATUS_ACTIVE) {
            return false;
        }
        if (ph.getRemainingTime() <= 0) {
            return false;
        }
        return true;
    }
}
