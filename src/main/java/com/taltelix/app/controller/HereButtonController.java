/*
 * Controls the button that moves the map to the car's position and shows whether the view is still
 * on it. A click starts a camera jump and marks the button activated. onCameraMoved() clears that
 * mark for moves the user makes, and uses whileAnimation to ignore moves caused by the jump
 * itself. showTop() and showBottom() re-anchor the button before fading it in.
 */
package com.taltelix.app.controller;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class HereButtonController extends Controller {

	private static final int FADE_DURATION = 400;

	private final View lHereButton;
	/**
	 * True from the start of a jump until its callback reports finish or cancel.
	 */
	private boolean whileAnimation = false;

	public HereButtonController() {
		lHereButton = findViewById(R.id.lHereButton);
		lHereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean gpsEnabled = Util.checkGPSService(getActivity());
				LatLng carPosition = App.mapController.getCarPosition();
				L.d("position =" + carPosition);
				if (carPosition == null) {
					// With location services off, a missing position ends the click silently; the
					// error alert is only for when they are on but no position is known.
					if(gpsEnabled) {
						alert("Error", getString(R.string.failed_to_get_your_location));
					}
					return;
				}

				whileAnimation = true;
				lHereButton.setActivated(true);
				App.mapController.jump(carPosition, 10, new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						whileAnimation = false;
					}

					@Override
					public void onCancel() {
						whileAnimation = false;
					}
				});
			}
		});
	}

	public void onCameraMoved() {
		// Camera moves during the jump would otherwise deactivate the button right after the click
		// set it.
		if(whileAnimation) {
			return;
		}
		lHereButton.setActivated(false);
	}

	/**
	 * Assumes the button's parent is a FrameLayout, since the cast fails otherwise.
	 */
	private void changeGravity(int gravity) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lHereButton.getLayoutParams();
		layoutParams.gravity = gravity;
		lHereButton.setLayoutParams(layoutParams);
	}

	public void hide(Runnable onHide) {
		L.d("HereButtonController.hide");
		Util.fadeOut(lHereButton, FADE_DURATION, onHide);
	}

	public void showBottom() {
		L.d("HereButtonController.showBottom");
		show(Gravity.BOTTOM | Gravity.RIGHT);
	}

	public void showTop() {
		L.d("HereButtonController.showTop");
		show(Gravity.TOP | Gravity.RIGHT);
	}

	private void show(int gravity) {
		changeGravity(gravity);
		Util.fadeIn(lHereButton, FADE_DURATION);
	}
}
