/*
 * Keeps a three-state site filter behind one map button. Each click cycles the state, which is
 * saved in the default SharedPreferences and read by a listener registered on App.siteRepository.
 * applyFilter() updates the button image, saves the index and asks the repository to re-evaluate
 * every station through that listener.
 */
package com.taltelix.app.controller;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.model.Site;

public class FilterButtonController extends Controller {


	public interface SiteFilterListener {
		boolean isVisible(Site site);
	}

	/* ボタンを押した時にフィルタ状態を保存する為 */
	private static final String LAST_FILTER_VALUE = "LAST_FILTER_VALUE";
	private SharedPreferences sharedPreferences;

	private final View lFilterButton;
	private final ImageView lFilterButtonImageView;
	private int[] buttonResourceIds = new int[]
			{R.drawable.map__filter_button,
					R.drawable.map__filter_button_green,
					R.drawable.map__filter_button_blue};
	/**
	 * This is both the index into buttonResourceIds and the filter mode: 0 shows all sites, while
	 * 1 and 2 narrow them by station type.
	 */
	private int indexOfFilterButton = 0;

	public FilterButtonController() {

		lFilterButton = findViewById(R.id.lFilterButton);
		lFilterButtonImageView = findViewById(R.id.lFilterButtonImageView);

		init();

		lFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				/* フィルタボタンの初回クリック時にはチュートリアルで誘導する */
				if (!App.tutorialController.hasShown("FILTER_TUTORIAL", true)) {
					return;
				}

				// Example: from 2, (2 + 1) % 3 gives 0, which goes back to showing everything.
				indexOfFilterButton = (indexOfFilterButton + 1) % buttonResourceIds.length;
				applyFilter();
			}
		});
	}

	private void init() {

		sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		indexOfFilterButton = sharedPreferences.getInt(LAST_FILTER_VALUE, 0); // 前回値を読込

		App.siteRepository.setSiteFilterListener(new SiteFilterListener() {
			@Override
			public boolean isVisible(Site site) {
				// Reads the field on each call, so no new listener is needed when the index
				// changes.
				switch (indexOfFilterButton) {
					case 1:
						return site.getStationType().hasArc();
					case 2:
						return site.getStationType().hasEvgo();
					default:
						return true;
				}
			}
		});

		applyFilter();
	}

	private void applyFilter() {

		lFilterButtonImageView.setImageDrawable(getDrawable(buttonResourceIds[indexOfFilterButton]));
		lFilterButton.setActivated(true);
		App.siteRepository.resetVisibilityAllStations();

		// フィルタ値を保存
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(LAST_FILTER_VALUE, indexOfFilterButton);
		// commit() writes synchronously, so the value is stored before the click handler returns.
		editor.commit();
	}
}
