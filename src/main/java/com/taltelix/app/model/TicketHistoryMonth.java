/*
 * Groups one period's ticket history records with their total, both kept as the given strings.
 */
package com.taltelix.app.model;

import java.util.ArrayList;
import java.util.List;

public class TicketHistoryMonth {
    public String total;
    public String period;
    public List<TicketHistory> ticketHistoryList = new ArrayList<TicketHistory>();

    public String getPeriodExpression(){
        return period;
    }
}
