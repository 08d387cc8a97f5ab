/*
 * Plain record pairing a period string with an integer waitTime, defaulting to empty and zero.
 */
package com.taltelix.app.model;

public class CongestionPeriod {
	public String period = "";
	public int waitTime = 0;
}
