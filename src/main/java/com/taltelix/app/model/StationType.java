/*
 * Station network kinds and their API strings. toStringForAPI and parseAPIString map ARC and EVGO
 * to fixed strings in both directions, while NONE and BOTH go out as their enum names.
 */
package com.taltelix.app.model;

public enum StationType {
    NONE,
    EVGO,
    ARC,
    BOTH;

    private static final String ARC_API = "DriveTheArc";
    private static final String EVGO_API = "EVgo";

    public boolean hasEvgo() {
        return EVGO.equals(this) || BOTH.equals(this);
    }

    public boolean hasArc() {
        return ARC.equals(this) || BOTH.equals(this);
    }

    public String toStringForAPI() {
        if (StationType.ARC.equals(this)) {
            return ARC_API;
        }
        if (StationType.EVGO.equals(this)) {
            return EVGO_API;
        }
        return this.name();
    }

    /**
     * Matching is exact and case-sensitive. Null or any other string, including "BOTH", gives
     * NONE, so BOTH is never returned.
     */
    public static StationType parseAPIString(String api) {
        if (ARC_API.equals(api)) {
            return ARC;
        }
        if (EVGO_API.equals(api)) {
            return EVGO;
        }
        return NONE;
    }
}
