/*
 * Maps raw status strings to ranked availability levels. A static table sends each known status
 * name to a level, and parseStatus looks up a string case-insensitively. max picks the
 * higher-ranked of two levels.
 */
package com.taltelix.app.model;

import java.util.HashMap;
import java.util.Map;

public enum StatusLevel {
    AVAILABLE("Available", 5),
    IN_USE("In use", 4),
    ERROR_OR_UNAVAILABLE("Error or Unavailable", 3),
    UNAVAILABLE("Unavailable", 2),
    UNKNOWN("Unknown", 1),
    /**
     * Shares the "Unknown" label with UNKNOWN but ranks lowest, at 0.
     */
    NONE("Unknown", 0);

    private final String status;
    private final int level;

    /**
     * parseStatus lowercases the keys before comparing, so their case here does not matter.
     */
    private static final Map<String, StatusLevel> STATUS_LEVEL_MAP = new HashMap<String, StatusLevel>();

    static {
        STATUS_LEVEL_MAP.put("Available", StatusLevel.AVAILABLE);
        STATUS_LEVEL_MAP.put("Boot Notification", StatusLevel.AVAILABLE);
        STATUS_LEVEL_MAP.put("Charging", StatusLevel.IN_USE);
        STATUS_LEVEL_MAP.put("Disconnected", StatusLevel.UNKNOWN);
        STATUS_LEVEL_MAP.put("Error State", StatusLevel.ERROR_OR_UNAVAILABLE);
        STATUS_LEVEL_MAP.put("Free Vend", StatusLevel.AVAILABLE);
        STATUS_LEVEL_MAP.put("Non-Networked", StatusLevel.UNKNOWN);
        STATUS_LEVEL_MAP.put("Offline", StatusLevel.UNAVAILABLE);
        STATUS_LEVEL_MAP.put("Pending Charge", StatusLevel.IN_USE);
        STATUS_LEVEL_MAP.put("Plugged in", StatusLevel.IN_USE);
        STATUS_LEVEL_MAP.put("Ready to Charge", StatusLevel.IN_USE);
        STATUS_LEVEL_MAP.put("Stop Charging", StatusLevel.IN_USE);
        STATUS_LEVEL_MAP.put("Unauthorized Card Attempt", StatusLevel.AVAILABLE);
        STATUS_LEVEL_MAP.put("Unavailable", StatusLevel.UNAVAILABLE);
        STATUS_LEVEL_MAP.put("Unknown", StatusLevel.UNKNOWN);
        STATUS_LEVEL_MAP.put("Unreachable", StatusLevel.UNAVAILABLE);
    }

    private StatusLevel(String status, int level) {
        this.status = status;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public String getStatus() {
        return status;
    }

    public static StatusLevel parseStatus(String status) {
        if (status == null) {
            return StatusLevel.UNKNOWN;
        }
        // Scans every entry instead of calling get so that case differences still match;
        // "CHARGING" gives IN_USE. Unmatched or null input gives UNKNOWN, never NONE.
        String statusL = status.toLowerCase();
        for (Map.Entry<String, StatusLevel> mapEntry : STATUS_LEVEL_MAP.entrySet()) {
            if (statusL.equals(mapEntry.getKey().toLowerCase())) {
                return mapEntry.getValue();
            }
        }
        return StatusLevel.UNKNOWN;
    }

    /**
     * The higher level wins, so IN_USE (4) against UNAVAILABLE (2) gives IN_USE. On equal levels
     * the second argument is returned, and both arguments must be non-null.
     */
    public static StatusLevel max(StatusLevel one, StatusLevel another) {
        if (one.getLevel() > another.getLevel()) {
            return one;
        } else {
            return another;
        }
    }
}
