/*
 * Ticket view extended with an asset id accessor.
 */
package com.taltelix.app.model;

public interface ITicketReservation extends ITicket {
	public String getAssetId();
}
