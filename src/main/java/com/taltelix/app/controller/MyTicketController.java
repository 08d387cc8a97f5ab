/*
 * Shows the My Tickets screen, where two tabs swap a current-ticket or past-ticket fragment into
 * one container, and a past entry can open a history detail. The header bar's back action depends
 * on the state: from the list it closes both the header and the container, and from a detail it
 * restores the list header and removes the detail fragment.
 */
package com.taltelix.app.controller;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.fragment.MyTicketCurrentFragment;
import com.taltelix.app.fragment.MyTicketPastFragment;
import com.taltelix.app.fragment.TicketHistoryFragment;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.TicketHistory;
import com.taltelix.util.Event;
import com.taltelix.util.L;

public class MyTicketController extends AppController {

    /**
     * Tab views looked up after the layout is shown; showCurrent and showPast need them, so show
     * must run first.
     */
    private View tvTypeCurrent;
    private View tvTypePast;

    /**
     * Each call shows the layout again, replaces the fragment and opens on the current or past tab
     * as asked.
     */
    public void show(boolean current) {
        initHeader();
        showContainer(R.layout.my_ticket);

        tvTypeCurrent = findViewById(R.id.tvTypeCurrent);
        tvTypePast = findViewById(R.id.tvTypePast);

        if( current ) {
            showCurrent();
        }else{
            showPast();
        }

        tvTypeCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCurrent();

            }
        });
        tvTypePast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPast();
            }
        });
    }

    /**
     * Each tab switch builds a new fragment that replaces whatever the container held.
     */
    private void showCurrent() {
        tvTypeCurrent.setSelected(true);
        tvTypePast.setSelected(false);

        FragmentTransaction transaction = beginTransaction();

        MyTicketCurrentFragment fragment = new MyTicketCurrentFragment();
        transaction.replace(R.id.lMyTicketContainer, fragment);
        transaction.commit();
    }

    private void showPast() {
        tvTypeCurrent.setSelected(false);
        tvTypePast.setSelected(true);

        FragmentTransaction transaction = beginTransaction();

        final MyTicketPastFragment fragment = new MyTicketPastFragment();
        transaction.replace(R.id.lMyTicketContainer, fragment);
        transaction.commit();

        // The click listener is set right after commit, while the transaction is still pending.
        fragment.setOnHistoryClickListener(new MyTicketPastFragment.OnHistoryClickListener() {
            @Override
            public void onClick(TicketHistory ticketHistory) {
                showTicketHistory(ticketHistory);
            }
        });

        // Fires MY_TICKET__SHOW_PAST each time the past tab opens.
        Event.trigger("MY_TICKET__SHOW_PAST");
    }

    /**
     * Entries whose siteId is not in the site map are logged and ignored. Otherwise the detail
     * fragment receives the entry as a serializable argument under ticketHistory, and the header's
     * back action removes exactly this fragment.
     */
    private void showTicketHistory(TicketHistory ticketHistory) {
        Site site = App.siteRepository.getSiteMap().get(ticketHistory.siteId);
        if( site == null ) {
            L.e("Invalid site id.");
            return;
        }

        FragmentTransaction transaction = beginTransaction();

        final TicketHistoryFragment fragment = new TicketHistoryFragment();

        Bundle args = new Bundle();
        args.putSerializable("ticketHistory", ticketHistory);
        fragment.setArguments(args);

        transaction.replace(R.id.lTicketHistoryFragment, fragment);
        transaction.commit();

        showHeaderBar("Ticket History", new Runnable() {
            @Override
            public void run() {
                initHeader();

                FragmentTransaction transaction = beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        });
    }

    /**
     * Back from the list header closes the whole ticket screen.
     */
    private void initHeader() {
        showHeaderBar("My Tickets", new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                closeContainer();
            }
        });
    }
}
