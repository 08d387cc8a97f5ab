/*
 * Fills the charging-service settings screen from the user's UserInfo and writes the screen's
 * values back into it. load() copies each service entry into its switch, card-number, e-mail and
 * expiry fields. save() discards the whole stationServiceInfoList and rebuilds it from the
 * widgets. Two frames are shown only for particular vehicle makes, decided once in the
 * constructor. EXTRA_SERVICE_MAP links the six generic switches to their service type names for
 * both directions.
 */
package com.taltelix.app.controller;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.taltelix.app.R;
import com.taltelix.app.model.StationServiceInfo;
import com.taltelix.app.model.UserInfo;
import com.taltelix.util.L;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ServiceStationController extends AppController {
	private UserInfo userInfo;
	private boolean isNissan, isBMWi3;

	/**
	 * The make checks run once here, so a vehicle change needs a new controller. The first flag
	 * compares the make against a string resource; the second needs make "BMW" and a model
	 * starting with "i3".
	 */
	public ServiceStationController(UserInfo userInfo) {
		this.userInfo = userInfo;
		isNissan = getString(R.string.Nissan).equals(userInfo.vehicle.make);
		isBMWi3 = userInfo.vehicle.make.equals("BMW") && userInfo.vehicle.model.startsWith("i3");
		L.d("isNissan=" + isNissan);
		L.d("isBMWi3=" + isBMWi3);
	}

	/**
	 * Services with no stored entry leave their widgets unchanged, except the two expiry fields,
	 * which initDatePicker always resets.
	 */
	public void load() {
		StationServiceInfo nrg = userInfo.getStationServiceInfo("NRG");
		if (nrg != null) {
			((Switch) findViewById(R.id.switchRegistered1)).setChecked(nrg.registerd);
			((EditText) findViewById(R.id.etCardNo1)).setText(nrg.cardNo);
			((EditText) findViewById(R.id.etEmail1)).setText(nrg.email);
		}

		StationServiceInfo ezcharge = userInfo.getStationServiceInfo("EZ-Charge");
		if (ezcharge != null) {
			((Switch) findViewById(R.id.switchRegistered2)).setChecked(ezcharge.registerd);
			((EditText) findViewById(R.id.etCardNo2)).setText(ezcharge.cardNo);
		}

		//Service1~6
		for (final Map.Entry<Integer, String> entry : EXTRA_SERVICE_MAP.entrySet()) {
			StationServiceInfo info = userInfo.getStationServiceInfo(entry.getValue());
			if (info != null) {
				((Switch) findViewById(entry.getKey())).setChecked(info.registerd);
			}
		}

		//Nissan
		findViewById(R.id.frame_nissan).setVisibility(isNissan ? View.VISIBLE : View.GONE);
		// The expiry picker is initialised even when its frame is hidden.
		StationServiceInfo stationServiceInfo = userInfo.getStationServiceInfo(getString(R.string.Nissan));
		initDatePicker((TextView) findViewById(R.id.tvExpiryDate), stationServiceInfo);

		//ChargeNow
		findViewById(R.id.frame_charge_now).setVisibility(isBMWi3 ? View.VISIBLE : View.GONE);
		StationServiceInfo chargeNow = userInfo.getStationServiceInfo("ChargeNow");
		if (chargeNow != null) {
			((Switch) findViewById(R.id.switchRegistered3)).setChecked(chargeNow.registerd);
			((EditText) findViewById(R.id.etCardNo3)).setText(chargeNow.cardNo);
		}
		initDatePicker((TextView) findViewById(R.id.tvExpiryDate3), chargeNow);
	}

	/**
	 * The list is cleared before anything is added, so any entry type not rebuilt below is lost on
	 * save.
	 */
	public void save() {
		userInfo.stationServiceInfoList.clear();

		//NRG
		StationServiceInfo nrg = new StationServiceInfo();
		nrg.registerd = ((Switch)findViewById(R.id.switchRegistered1)).isChecked();
		nrg.type = "NRG";
		nrg.cardNo = ((EditText)findViewById(R.id.etCardNo1)).getText().toString();
		nrg.email  = ((EditText)findViewById(R.id.etEmail1)).getText().toString();
		userInfo.stationServiceInfoList.add(nrg);

		//EZ-Charge
		StationServiceInfo ezCharge  = new StationServiceInfo();
		ezCharge.registerd = ((Switch)findViewById(R.id.switchRegistered2)).isChecked();
		ezCharge.type = "EZ-Charge";
		ezCharge.cardNo = ((EditText)findViewById(R.id.etCardNo2)).getText().toString();
		userInfo.stationServiceInfoList.add(ezCharge);

		//Service1~6
		for (final Map.Entry<Integer, String> entry : EXTRA_SERVICE_MAP.entrySet()) {
			StationServiceInfo info  = new StationServiceInfo();
			info.type = entry.getValue();
			info.registerd = ((Switch)findViewById(entry.getKey())).isChecked();
			userInfo.stationServiceInfoList.add(info);
		}

		//Nissan
		StationServiceInfo nissan = new StationServiceInfo();
		nissan.type = getString(R.string.Nissan);
		// This entry is kept only when its expiry text splits into exactly two parts on "/";
		// otherwise it is left out. The other entry with an expiry is always added.
		if (parseExpiredDate(R.id.tvExpiryDate, nissan)) {
			userInfo.stationServiceInfoList.add(nissan);
		}

		//ChargeNow
		StationServiceInfo chargeNow = new StationServiceInfo();
		chargeNow.registerd = ((Switch)findViewById(R.id.switchRegistered3)).isChecked();
		chargeNow.type = "ChargeNow";
		chargeNow.cardNo = ((EditText)findViewById(R.id.etCardNo3)).getText().toString();
		parseExpiredDate(R.id.tvExpiryDate3, chargeNow);
		userInfo.stationServiceInfoList.add(chargeNow);
	}

	/**
	 * Clears the text and then fills it with "month/year" only when both stored parts exist and
	 * are not the text "null". The dialog opens on the stored month, or on the current month when
	 * the stored values are absent or non-numeric.
	 */
	private void initDatePicker(final TextView tvDate, StationServiceInfo stationServiceInfo) {
		tvDate.setText("");

		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		if (stationServiceInfo != null
			&& stationServiceInfo.expireDateMonth != null
			&&!stationServiceInfo.expireDateMonth.equals("null")
			&& stationServiceInfo.expireDateYear != null
			&&!stationServiceInfo.expireDateYear.equals("null")) {
			try {
				tvDate.setText(stationServiceInfo.expireDateMonth + "/" + stationServiceInfo.expireDateYear);
				year = Integer.valueOf(stationServiceInfo.expireDateYear);
				// Stored months are 1-based; the dialog wants 0-based, so "03" becomes 2.
				month = Integer.valueOf(stationServiceInfo.expireDateMonth) - 1;
			} catch (NumberFormatException e) {
				L.e(e);
			}
		}

		final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// The reverse conversion: picker month 2 is shown as "03", followed by the
				// four-digit year.
				tvDate.setText(String.format("%02d/%04d", month + 1, year));
			}
		}, year, month, 1);

		// Hide the day column so only month and year can be picked
		View dayView = datePickerDialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
		// The day column is located by its system id name; if it is not found, the dialog keeps
		// it.
		if (dayView != null) {
			dayView.setVisibility(View.GONE);
		}

		tvDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				datePickerDialog.show();
			}
		});
	}

	/**
	 * Fills month and year only when the field holds exactly two "/"-separated parts; an empty
	 * field gives one part and returns false. The parts are not checked as numbers.
	 */
	private boolean parseExpiredDate(int id, StationServiceInfo obj) {
		String date = ((TextView) findViewById(id)).getText().toString();
		String[] v = date.split("/");
		if (v.length == 2) {
			obj.expireDateMonth = v[0];
			obj.expireDateYear = v[1];
			return true;
		}
		return false;
	}

	/**
	 * HashMap iteration order is unspecified, so the order in which these six entries are saved is
	 * not fixed.
	 */
	final static Map<Integer, String> EXTRA_SERVICE_MAP = new HashMap<Integer, String>() {{
		put(R.id.switchService1, "EVgo");
		put(R.id.switchService2, "AV");
		put(R.id.switchService3, "Blink");
		put(R.id.switchService4, "ChargePoint");
		put(R.id.switchService5, "Greenlots");
		put(R.id.switchService6, "JNSH");
	}};
}
