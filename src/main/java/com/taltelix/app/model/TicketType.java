/*
 * Kinds of ticket, as six constants with no behaviour attached.
 */
package com.taltelix.app.model;

public enum TicketType {
    DISCOUNT,
    CHARGING,
    SPECIAL,
    RESERVATION,
    DIAMOND_PRE,
    DIAMOND_VALID;
}
