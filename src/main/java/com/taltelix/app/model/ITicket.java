/*
 * Common read-only, serializable view of a ticket: type, station type, site, start and expiry
 * times, discount rate and display label.
 */
package com.taltelix.app.model;

import java.io.Serializable;

public interface ITicket extends Serializable {
	public TicketType getTicketType();
	public StationType getStationType();
	public String getSiteId();
	public String getSiteName();
	public long getStartTime();
	public long getExpirationTime();
	public int getDiscountRate();
	public String getTicketTypeString(boolean special);
}
