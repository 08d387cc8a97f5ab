/*
 * Lists the user's current tickets, excluding EVgo tickets, as one child TicketFragment per ticket
 * inside lTicketsContainer.
 */
package com.taltelix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.model.ITicket;
import com.taltelix.util.Event;

import java.util.List;

public class MyTicketCurrentFragment extends AppFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		inflateRootView(inflater, container, R.layout.my_ticket__current);

		ViewGroup lTicketsContainer = (ViewGroup) findViewById(R.id.lTicketsContainer);

		List<ITicket> myTicketsExcludeEVgo = App.userOption.getMyTicketsExcludeEVgo();

		// The event fires before any views are removed, so it receives the container's first child
		// from the layout.
		Event.trigger("MY_TICKET__SHOW_CURRENT", lTicketsContainer.getChildAt(0));

		// With no tickets, the layout's own children stay as the empty state; otherwise they are
		// cleared first.
		if (myTicketsExcludeEVgo.size() > 0)
			lTicketsContainer.removeAllViews();

		// All ticket fragments are added in one transaction, each given its ticket under TICKET.
		// The transaction is committed even when it adds nothing.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		for (ITicket ticket : myTicketsExcludeEVgo) {
			TicketFragment ticketFragment = new TicketFragment();
			Bundle args = new Bundle();
			args.putSerializable("TICKET", ticket);
			ticketFragment.setArguments(args);
			fragmentTransaction.add(R.id.lTicketsContainer, ticketFragment);
		}
		fragmentTransaction.commit();

		return rootView;
	}
}
