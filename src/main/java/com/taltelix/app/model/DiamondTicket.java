/*
 * Charging ticket variant whose type follows the valid flag and whose start time is always
 * Long.MAX_VALUE.
 */
package com.taltelix.app.model;

public class DiamondTicket extends ChargingTicket {
	public long ticketId;
	public boolean valid = true;

	@Override
	public TicketType getTicketType() {
		return valid ? TicketType.DIAMOND_VALID : TicketType.DIAMOND_PRE;
	}

	@Override
	public long getStartTime() {
		return Long.MAX_VALUE;
	}
}
