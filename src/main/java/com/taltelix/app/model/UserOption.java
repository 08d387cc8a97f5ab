/*
 * Holds a user's vehicle options and current tickets, and builds ticket lists from them. The
 * reservation, charging ticket and diamond tickets are gathered in fixed orders for display and
 * for cancellation. getLatestTicket reduces them to a single ticket by start time through
 * returnLatestTicket.
 */
package com.taltelix.app.model;

import java.util.ArrayList;
import java.util.List;

public class UserOption {

    public String userId;

    public String carId;

    public String vin;

    public double electricRange = 0;

    public boolean flgChademo = true;

    public boolean flgConnected = false;

    public boolean evgoCollab = false;

    public ChargingTicket chargingTicket;

    public ReservationInfo reservationInfo;

    public List<DiamondTicket> diamondTicketList;

    private RecommendedTicket recommendedTicket;

    public RecommendedTicket getRecommendedTicket() { return recommendedTicket; }

    public void setRecommendedTicket(RecommendedTicket recommendedTicket) { this.recommendedTicket = recommendedTicket; }

    /**
     * The order is reservation, charging ticket, then every diamond ticket. A charging ticket for
     * which isEVgoAndNoDiscountTicket is true is left out.
     */
    public List<ITicket> getMyTicketsExcludeEVgo() {
        List<ITicket> tickets = new ArrayList<ITicket>();
        if (reservationInfo != null) {
            tickets.add(reservationInfo);
        }
        if (chargingTicket != null) {
            if(!chargingTicket.isEVgoAndNoDiscountTicket()){
                tickets.add(chargingTicket);
            }
        }
        if(diamondTicketList != null){
            for (ITicket diamondTicket : diamondTicketList) {
                tickets.add(diamondTicket);
            }
        }
        return tickets;
    }

    /**
     * Holds the charging ticket and only the diamond tickets whose valid flag is false; the
     * reservation is never included.
     */
    public List<ITicket> getMyTicketsForCancel() {
        List<ITicket> tickets = new ArrayList<ITicket>();
        if (chargingTicket != null) {
            tickets.add(chargingTicket);
        }
        if(diamondTicketList != null){
            for (DiamondTicket diamondTicket : diamondTicketList) {
                if(!diamondTicket.valid){
                    tickets.add(diamondTicket);
                }
            }
        }
        return tickets;
    }

    /**
     * Considers the reservation, the charging ticket and the non-valid diamond tickets in that
     * order. Because returnLatestTicket keeps the smaller start time, the result is the ticket
     * with the earliest start, or null when there are none.
     */
    public ITicket getLatestTicket() {
        ITicket newTicket = null;
        if (reservationInfo != null) {
            newTicket = reservationInfo;
        }
        if (chargingTicket != null) {
            newTicket = returnLatestTicket(newTicket, chargingTicket);
        }
        if(diamondTicketList != null){
            for (DiamondTicket diamondTicket : diamondTicketList) {
                if(!diamondTicket.valid){
                    newTicket = returnLatestTicket(newTicket, diamondTicket);
                }
            }
        }
        return newTicket;
    }

    /**
     * Returns the argument with the smaller start time, so start times 500 and 300 give the 300
     * one. A tie keeps newTicket, and if one side is null the other is returned.
     */
    public ITicket returnLatestTicket(ITicket newTicket, ITicket ticket){
        if(newTicket == null){
            return ticket;
        }
        if(ticket == null) {
            return newTicket;
        }
        if (newTicket.getStartTime() > ticket.getStartTime()){
            return ticket;
        }

        return newTicket;
    }

    public DiamondTicket getDiamondTicket(boolean valid) {
        if (diamondTicketList != null) {
            for (DiamondTicket diamondTicket : diamondTicketList) {
                if (diamondTicket.valid == valid) {
                    return diamondTicket;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first diamond ticket whatever its valid flag, or null when the list is null or
     * empty.
     */
    public DiamondTicket getDiamondTicket() {
        if (diamondTicketList != null) {
            for (DiamondTicket diamondTicket : diamondTicketList) {
                return diamondTicket;
            }
        }
        return null;
    }

    /**
     * True only when at least one diamond ticket is valid.
     */
    public boolean hasDiamondTicket() {
        return getDiamondTicket(true) != null;
    }

}
