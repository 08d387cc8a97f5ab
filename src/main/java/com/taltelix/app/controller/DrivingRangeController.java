/*
 * Draws the car's reachable range as up to three concentric polygons on the shared map around a
 * state-of-charge position, and a button shows or hides them. update() turns a charge percentage
 * into ring radii, swaps in a new polygon set and reapplies the current visibility. setVisible()
 * is the one place that changes polygon visibility, the button's activated state and the listener.
 * tempBlocking() suspends update() for a time, and saveState()/restoreState() snapshot the visible
 * flag and reapply it.
 */
package com.taltelix.app.controller;

import android.view.View;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.util.Event;
import com.taltelix.util.GoogleMapUtil;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

public class DrivingRangeController extends AppController {

	/**
	 * Called from setVisible() each time visibility is applied, including after every update()
	 * redraw, so it can fire with an unchanged value.
	 */
	public interface OnSetVisibleListener {
		public void OnSetVisible(boolean newVisible);
	}

	private static final int RANGE_COUNT = 3;
	private static final int[] SOC_RANGE_COLORS = new int[]{
			getColor(R.color.soc_range_red),
			getColor(R.color.soc_range_yellow),
			getColor(R.color.soc_range_blue)};

	private final View lRangeButton;
	private boolean rangeUpdateBlocking = false;
	public boolean visible = false;
	public boolean visibleBackup = false;

	/**
	 * Slot i holds ring i, or null when that ring's radius was zero; update() replaces the whole
	 * array rather than editing it.
	 */
	Polygon[] rangePolygons = new Polygon[RANGE_COUNT];
	private Runnable unblockRunnable = null;

	/* コンストラクタ */
	public DrivingRangeController(int lRangeButtonId) {
		lRangeButton = findViewById(lRangeButtonId);

		lRangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Event.trigger(getString(R.string.ON_CLICK_RANGE_BUTTON));
				// The event fires on every click, before the login check.
				if (!App.isLogined) {
					loginConfirm("Driving Range", null, null);
				} else {
					/* 地図中心がSOC位置の時だけ表示を切り替える */
					if (confirmSOCentered()) {
						toggle();
					}
				}
			}
		});
	}

	public void setEnable(boolean enable) {
		lRangeButton.setAlpha(enable ? 1f : 0.5f);
	}

	public void update() {
		update(App.getSoc(), App.getSocPosition());
	}

	public void update(final int soc, final LatLng position) {

		if (position == null) {
			return;
		}

		if (soc < 0 || 100 < soc) {
			return;
		}

		// While blocked the call is dropped, not queued, so nothing is redrawn until the next
		// update() after the window ends.
		if (rangeUpdateBlocking) {
			L.d("rangeUpdate Blocked");
			return;
		}

		L.d("rangeUpdate: soc=" + soc + " position=" + position.toString());

		/* socから航続距離を求めて、ポリゴンの大きさを決める */
		AppUtil.getSocLevel(soc);
		// Slot 0 is the full range in meters, slot 1 is that range less 32186.8 once at least 20
		// miles remain, and slot 2 is half the range above 40 miles; a zero radius means the ring
		// is absent.
		double distance_soc_remaining[] = new double[]{
				AppUtil.socToMeter(soc), 0, 0};

		double socMile = AppUtil.socToMiles(soc);
		if (socMile >= 20d) {
			distance_soc_remaining[1] = distance_soc_remaining[0] - 32186.8d; // 現在値-20miles

			if (socMile > 40d) {
				distance_soc_remaining[2] = distance_soc_remaining[0] / 2;
			}
		}

		// The old polygons are removed on a later handler turn, after the new ones below have been
		// added; the field already points at the fresh array, so setVisible() and clear() never
		// touch the old set.
		final Polygon[] removingPolygons = rangePolygons;
		rangePolygons = new Polygon[RANGE_COUNT];

		Util.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < removingPolygons.length; i++) {
					if (removingPolygons[i] != null) {
						removingPolygons[i].remove();
					}
				}
			}
		}, 1);

		// Each present ring is the circle at its radius with the next radius cut out as a hole, so
		// the last present one is a filled disc. Example at 50 miles with R meters: ring 0 spans R
		// down to R−32186.8, ring 1 spans that down to R/2, and ring 2 fills R/2.
		for (int i = 0; i < RANGE_COUNT; i++) {
			if (distance_soc_remaining[i] == 0) {
				continue;
			}
			double lowSocDimension = 0;

			/* i+1番目の線を穴にする。最後の線の内部は塗りつぶす */
			if (i < RANGE_COUNT - 1) {
				lowSocDimension = distance_soc_remaining[i + 1];
			}

			int color = SOC_RANGE_COLORS[i];
			// With only two rings, the inner disc in slot 1 takes the third color, so the
			// innermost area has the same color whether two or three rings exist; below 20 miles
			// only slot 0 is drawn, as a filled disc in the first color.
			if (distance_soc_remaining[2] == 0 && i == 1) {
				color = SOC_RANGE_COLORS[2];
			}

			if (lowSocDimension == 0) {
				rangePolygons[i] = App.mMap.addPolygon(
						new PolygonOptions()
								.addAll(GoogleMapUtil.GenerateHolePoints(position, distance_soc_remaining[i]))
								.strokeWidth(0)
								.fillColor(color));
			} else {
				rangePolygons[i] = App.mMap.addPolygon(
						new PolygonOptions()
								.addAll(GoogleMapUtil.GenerateHolePoints(position, distance_soc_remaining[i]))
								.addHole(GoogleMapUtil.GenerateHolePoints(position, lowSocDimension))
								.strokeWidth(0)
								.fillColor(color));
			}
		}

		// New polygons start visible by default, so this reapplies the toggled state to them.
		setVisible(visible);
	}

	private void toggle() {
		setVisible(!visible);
	}

	public void setVisibleButton(boolean visible) {
		lRangeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Also stores the flag, so it works before any polygons exist and the state carries into the
	 * next update().
	 */
	public void setVisible(boolean visible) {
		for (Polygon polygon : rangePolygons) {
			if (polygon != null) {
				polygon.setVisible(visible);
			}
		}
		this.visible = visible;
		lRangeButton.setActivated(visible);

		if (onSetVisibleListener != null) {
			onSetVisibleListener.OnSetVisible(visible);
		}
	}

	/**
	 * Each call cancels the pending unblock and starts a fresh 3000 ms window, so repeated calls
	 * keep updates blocked until 3000 ms after the last one.
	 */
	public void tempBlocking() {
		rangeUpdateBlocking = true;
		if (unblockRunnable != null) {
			Util.handler.removeCallbacks(unblockRunnable);
		}
		unblockRunnable = new Runnable() {
			@Override
			public void run() {
				rangeUpdateBlocking = false;
			}
		};
		Util.handler.postDelayed(unblockRunnable, 3000);
	}

	public void saveState() {
		visibleBackup = visible;
	}

	public void restoreState() {
		setVisible(visibleBackup);
	}

	private OnSetVisibleListener onSetVisibleListener;

	public void setOnSetVisibleListener(OnSetVisibleListener onSetVisibleListener) {
		this.onSetVisibleListener = onSetVisibleListener;
	}

	/**
	 * Leaves visible unchanged, so a later update() redraws with the previous on/off state.
	 */
	public void clear() {
		for (int i = 0; i < rangePolygons.length; i++) {
			if (rangePolygons[i] != null) {
				rangePolygons[i].remove();
				rangePolygons[i] = null;
			}
		}
	}
}
