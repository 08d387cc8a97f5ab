/*
 * Keeps the recommended stations shown for navigation, keyed by each station's key, and gives each
 * newly accepted station an index in the order it was added. clear() tears every station down and
 * resets that counter. add() ignores a station whose key is already present. Callers read the
 * stored stations back as ids, as the live collection, or through a check for any trip-plan
 * station.
 */
package com.taltelix.app.controller.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendStationManager {

    /**
     * Station key to station; a key can map to only one station, which is how add() rejects
     * duplicates.
     */
    Map<String, RecommendStation> recommendedStations = new HashMap<String, RecommendStation>();
    int nextIndex = 0;

    public void clear() {
        // Each station's remove() runs before the map is emptied. nextIndex then restarts at 0, so
        // the next accepted station gets index 0 again.
        for (RecommendStation recommendStation : recommendedStations.values())
            recommendStation.remove();
        recommendedStations.clear();
        nextIndex = 0;
    }

    /**
     * A duplicate key returns before anything changes, so the first station kept for a key keeps
     * its index, and nextIndex does not advance. The index is set before init() runs, so init()
     * can read it.
     */
    public void add(RecommendStation recommendStation) {
        if (recommendedStations.containsKey(recommendStation.key))
            return;

        recommendedStations.put(recommendStation.key, recommendStation);
        recommendStation.index = nextIndex++;
        recommendStation.init();
    }

    /**
     * The ids come out in HashMap iteration order, not in index order.
     */
    public String[] getStationIds() {
        List<String> list = new ArrayList<String>();
        for (RecommendStation s : recommendedStations.values())
            list.add(s.id);
        return list.toArray(new String[0]);
    }

    /**
     * Returns the map's live values view, so a later add() or clear() shows through it.
     */
    public Collection<RecommendStation> getRecommendStations() {
        return recommendedStations.values();
    }

    /**
     * True as soon as any stored station has isTripPlan set; false when the map is empty.
     */
    public boolean hasTripPlaner()
    {
        for (RecommendStation recommendStation : recommendedStations.values())
            if (recommendStation.isTripPlan)
                return true;
        return false;
    }
}
