/*
 * Models one charger at a station: its connectors, descriptive fields and inherited status. It
 * orders chargers by asset name and provides a connector lookup that creates a connector the first
 * time an id is seen.
 */
package com.taltelix.app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Charger extends StatusHolder implements Comparable<Object> {
	/**
	 * Ranks status text as available 4, in use 3, unavailable 2 and unknown 1.
	 */
	private final static Map<String, Integer> CHARGER_STATUS_MAP;

	static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("available", new Integer(4));
        aMap.put("in use", new Integer(3));
        aMap.put("unavailable", new Integer(2));
        aMap.put("unknown", new Integer(1));

        CHARGER_STATUS_MAP = Collections.unmodifiableMap(aMap);
    }

	public String type = "";
	public String state;
	public List<Connector> connectorList = new ArrayList<Connector>();
	public String assetName = "";
	public Date date;
	public boolean isReservation = false;
	public List<String> images = new ArrayList<String>();
	public String description;
	public Location location;
	public String level = "";

	/**
	 * The owning station, fixed at construction.
	 */
	private final Station station;
	public Charger(Station station) {
		this.station = station;
	}

	public Station getStation() {
		return this.station;
	}

	/**
	 * The status field comes from StatusHolder and is parsed again on each call.
	 */
	public StatusLevel getStatusLevel() {
		return StatusLevel.parseStatus(this.status);
	}

	/**
	 * The argument is cast without a check, so anything other than a Charger throws
	 * ClassCastException. Ordering is lexicographic by assetName, which defaults to empty text.
	 */
	@Override
	public int compareTo(Object o) {
		return this.assetName.compareTo(((Charger)o).assetName);
	}

	/**
	 * Returns the connector with the given id, or appends a new one carrying only that id.
	 * Repeated calls with the same id therefore share one object.
	 */
	public Connector prepareConnector(int connectorId) {
		for (Connector connector : connectorList) {
			if (connector.id == connectorId) {
				return connector;
			}
		}
		Connector connector = new Connector();
		connector.id = connectorId;
		connectorList.add(connector);
		return connector;
	}

    /**
     * True when every connector's plug type is IEC_62196_T1, and also true for an empty list. Each
     * cablePlugType must be non-null.
     */
    public boolean isOnlyL2() {
        for (Connector connector : connectorList) {
            if (!connector.cablePlugType.equals("IEC_62196_T1")) {
                return false;
            }
        }
        return true;
    }
}
