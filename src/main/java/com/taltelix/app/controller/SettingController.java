/*
 * Shows and hides the settings screen by adding or removing a preference fragment in
 * lSettingContainer, with a 500 ms fade. After the fade-out removes the fragment, applyConfig
 * starts or stops speech according to the speech setting and refreshes the search-box mic button.
 */
package com.taltelix.app.controller;

import android.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.MyPreferenceFragment;
import com.taltelix.app.R;
import com.taltelix.util.Consts;
import com.taltelix.util.Util;

public class SettingController extends AppController {

	private MyPreferenceFragment myPreferenceFragment;

	public void show() {
		FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		myPreferenceFragment = new MyPreferenceFragment();
		ft.add(R.id.lSettingContainer, myPreferenceFragment);
		ft.commit();
		Util.fadeIn(findViewById(R.id.lSetting), 500);
		showHeaderBar(getString(R.string.menu_setting), new Runnable() {
			@Override
			public void run() {
				// Closing from the header bar hides the settings panel and closes the header.
				hide();
				closeHeaderBar();
			}
		});
	}

	public void hide() {
		// Does nothing when no fragment is attached.
		if (myPreferenceFragment == null) {
			return;
		}

		Util.fade(false, findViewById(R.id.lSetting), 500, new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = Controller.getActivity().getFragmentManager().beginTransaction();
				ft.remove(myPreferenceFragment);
				ft.commit();
				myPreferenceFragment = null;

				// Runs only after the fragment is removed, so changed settings take effect once
				// the screen is gone.
				applyConfig();
			}
		});
	}

	public void applyConfig() {
		if (getSpeechSetting() == Consts.SPEECH_ALWAYS) {
			App.speechController.start();
		} else {
			App.speechController.stop();
		}

		if (App.searchBoxController != null) {
			App.searchBoxController.initMicButton();
		}
	}


}
