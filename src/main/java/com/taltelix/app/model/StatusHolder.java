/*
 * Base for items carrying an id and a free-text status.
 */
package com.taltelix.app.model;

public abstract class StatusHolder {
    public String id;
    public String status;

    public boolean isAvailable() {
        // Checked first because "UNAVAILABLE" contains "AVAILABLE"; status must be non-null.
        if (status.toUpperCase().contains("UNAVAILABLE")) {
            return false;
        }
        return (status.toUpperCase().contains("AVAILABLE"));
    }
}
