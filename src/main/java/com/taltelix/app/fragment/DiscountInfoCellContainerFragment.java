/*
 * Builds one slot of the station discount schedule. It inflates the slot's container, shows the
 * wait time taken from its arguments, and places a DiscountInfoCellFragment in discount_info_cell
 * that receives the same argument Bundle.
 */
package com.taltelix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.util.Util;

public class DiscountInfoCellContainerFragment extends AppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();

        rootView = (ViewGroup) inflater.inflate(R.layout.station_info__discount_schedule__cell_container, container, false);
        Util.applyFonts(rootView);

        args.getInt("INDEX");
        // The wait-time argument key and the tag of the TextView that shows it are the same string
        // resource.
        int waitTime = args.getInt(getString(R.string.congestion_wait_time));
        TextView tvWaitTime = rootView.findViewWithTag(getString(R.string.congestion_wait_time));
        tvWaitTime.setText(AppUtil.convertWaitTimeExpr(waitTime));

        DiscountInfoCellFragment fragment = new DiscountInfoCellFragment();
        // The child gets the same Bundle, so it reads the same keys, such as INDEX and the wait
        // time.
        fragment.setArguments(args);

        getChildFragmentManager().beginTransaction().replace(R.id.discount_info_cell, fragment).commit();

        return rootView;
    }
}
