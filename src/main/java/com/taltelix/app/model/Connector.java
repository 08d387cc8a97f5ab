/*
 * Describes one charger connector. It checks its plug type text, case-insensitively, for chademo
 * or combo, so cablePlugType must be non-null.
 */
package com.taltelix.app.model;

public class Connector {
    public int id;
	public String cablePlugType;
	public String status;
	public String powerType;
	public String wattage;

	public boolean isCHAdeMO() {
		return this.cablePlugType.toLowerCase().contains("chademo");
	}

	public boolean isCombo() {
		return this.cablePlugType.toLowerCase().contains("combo");
	}
}
