/*
 * A ticket for charging at one site and station type, with a start time and expiry in epoch
 * seconds. The matchers convert a Calendar to whole seconds and compare it with those fields. The
 * ticket type comes from the special-discount flag and the inherited discount rate, and the site
 * name is looked up in App.siteRepository.
 */
package com.taltelix.app.model;

import com.taltelix.app.App;
import com.taltelix.util.L;

import java.util.Calendar;

public class ChargingTicket extends Ticket {
	/**
	 * Long.MAX_VALUE means no start time is set, and withinExpirationTime then always returns
	 * false.
	 */
	public long time = Long.MAX_VALUE;
	public long expires = 0;
	private boolean specialDiscount = false;

	public boolean isSpecialDiscount() {
		return specialDiscount;
	}
	public void setSpecialDiscount(boolean specialDiscount) {
		this.specialDiscount = specialDiscount;
	}


	/**
	 * A match needs an equal site id and station type. With a null calendar that is enough;
	 * otherwise the calendar's whole seconds must equal time exactly, e.g. 1500999 ms gives 1500.
	 */
	public boolean isMatch(String siteId, StationType stationType, Calendar cal) {
        if (this.siteId == null) {
        	return false;
        }
        if (!this.siteId.equals(siteId) ||
        		!this.getStationType().equals(stationType)) {
        	return false;
        }
        if (cal == null ) {
        	return true;
        }
    	long mill = cal.getTimeInMillis();
    	long sec = mill / 1000;
    	L.d("time=%s cal=%s diff=%s", this.time, sec, this.time - sec);
    	if (this.time == sec) {
    		return true;
    	}
        return false;
	}

	/**
	 * Inclusive window check in whole seconds. With time 100 and expires 200, a calendar at 200999
	 * ms gives 200 and passes, while 201000 ms gives 201 and fails.
	 */
	public boolean withinExpirationTime(Calendar cal) {
		if (this.time == Long.MAX_VALUE) {
			return false;
		}
		long mill = cal.getTimeInMillis();
		long offset = mill % 1000;
		long sec = (mill - offset) / 1000;
		L.d("withinExpirationTime mill:%d", mill);
		L.d("withinExpirationTime ts  :%d", sec);
		if (this.time <= sec && sec <= this.expires) {
			return true;
		}
		return false;
	}

	/**
	 * The special-discount flag takes precedence. Otherwise a zero discountRate gives a plain
	 * charging ticket and any other rate a discount ticket.
	 */
	public TicketType getTicketType() {
		if (isSpecialDiscount()) {
			return TicketType.SPECIAL;
		}

		return this.discountRate == 0
			? TicketType.CHARGING
			: TicketType.DISCOUNT;
	}

	public String getSiteId() {
		return this.siteId;
	}

	/**
	 * Returns empty text when the repository is not set or has no site for this id.
	 */
	public String getSiteName() {
		if (App.siteRepository == null) {
			return "";
		}
		Site site = App.siteRepository.getSiteMap().get(getSiteId());
		if (site == null) {
			return "";
		}
		return site.name;
	}

	public long getStartTime() {
		return this.time;
	}
	public long getExpirationTime() {
		return this.expires;
	}

	public int getDiscountRate(){
		return this.discountRate;
	}

	public boolean isEVgoAndNoDiscountTicket() {
		return getStationType() == StationType.EVGO && this.discountRate == 0;
	}

	/**
	 * A true special argument forces the special label even when this ticket's own flag is false.
	 */
	@Override
	public String getTicketTypeString(boolean special) {
		if (isSpecialDiscount() || special) {
			return "Special Check-in Ticket";
		}
		return "Check-in Ticket";
	}
}
