/*
 * City record with a numeric id and a name that toString returns, possibly null.
 */
package com.taltelix.app.model;

public class City {
	public int id = 0;
	public String name;

	@Override
	public String toString() {
		return name;
	}
}
