/*
 * Settings screen loaded from R.xml.preference. onCreateView sets the initial summaries by calling
 * the change handler directly, then attaches click handlers for a delayed push request, a crash
 * test and two flag-clearing actions. From onResume to onPause the fragment listens to its
 * SharedPreferences so interval and speech summaries follow edits. The push handler and its web
 * callbacks share the requesting flag.
 */
package com.taltelix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.AppController;
import com.taltelix.util.L;
import com.taltelix.util.Util;

public class MyPreferenceFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set to true as soon as the push request is scheduled, so clicks during the 10 second delay
	 * are ignored too. It goes back to false when the web task reports success or error.
	 */
	private boolean requesting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("MyPreferenceFragment.onCreate");
		addPreferencesFromResource(R.xml.preference);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		L.d("MyPreferenceFragment.onCreateView");
		View v = super.onCreateView(inflater, container, savedInstanceState);

		v.setBackgroundColor(this.getResources().getColor(R.color.setting_bg));

		// Called with null SharedPreferences, which works because the handler only reads key; this
		// fills the summaries before any change happens.
		onSharedPreferenceChanged(null, getString(R.string.key_soc_get_interval));
		onSharedPreferenceChanged(null, getString(R.string.key_stations_get_interval));
		onSharedPreferenceChanged(null, getString(R.string.key_speech_setting));

		setupEvents();

		Preference api_url_base_domain = findPreference(getString(R.string.key_api_url_base_domain));
		if (api_url_base_domain != null) {
			// Shows this fixed text whatever value is stored.
			api_url_base_domain.setSummary("api-host.example");
		}

		return v;
	}

	private void setupEvents() {
		Preference face_push_req = findPreference(getString(R.string.key_request_face_push_notification));
		if (face_push_req != null) {
			face_push_req.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				// ignore repeated clicks while a request is pending
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (requesting) {
						L.d("already requested.");
						return true;
					}

					// The toast is guarded because Fragment.getContext() on the platform Fragment
					// class exists only from API 23.
					if (Build.VERSION.SDK_INT >= 23) {
						Toast.makeText(getContext(), "通知依頼を予約しました。", Toast.LENGTH_LONG).show();
					}

					// request the push after a 10 second delay
					Util.handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							App.webApiClient.asyncRequest(new WebApiTask() {

								@Override
								public String doRequest() throws Exception {
									// The push result is only logged. doRequest returns null, so
									// onSuccess always receives null.
									String gcmMsg = App.webApiClient
											.fakePush();

									L.d(gcmMsg);

									return null;
								}

								@Override
								public void onSuccess(String result) {
									requesting = false;
								}

								@Override
								public void onError(String errorMsg) {
									requesting = false;
								}

							});
						}

					}, 10000);

					requesting = true;

					return true;
				}

			});
		}

		Preference crash_test = findPreference(getString(R.string.key_crash_test));
		if (crash_test != null) {
			crash_test.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// OK crashes the app on purpose through Crashlytics. The report goes out on
					// the next start, and not at all when USB debugging is on, since
					// MainActivity.isDebugMode then disables reporting.
					new AlertDialog.Builder(MyPreferenceFragment.this.getActivity())
							.setMessage(
									"クラッシュテストを実行します。\n※再起動時にFirebaseにクラッシュレポートが送信されます。\n※\"設定>システム>開発者向けオプション>USBデバッグ\"がONの場合は送信されません。")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Crashlytics.getInstance().crash();
										}

									}).setNegativeButton("Cancel", null).show();

					return true;
				}

			});
		}

		Preference clear_user = findPreference(getString(R.string.key_clear_user_flag));
		if (clear_user != null) {
			clear_user.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					new AlertDialog.Builder(MyPreferenceFragment.this.getActivity())
							.setMessage(
									"ユーザー毎のフラグをクリアします。消去後はチュートリアルや確認ダイアログ等が再表示されます。")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Removes the per-user flags, so tutorials and
											// confirmation dialogs appear again.
											AppController
													.clearKeyByUser();
										}

									}).setNegativeButton("Cancel", null).show();

					return true;
				}

			});
		}

		Preference clear_all = findPreference(getString(R.string.key_clear_all_flag));
		if (clear_all != null) {
			clear_all.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					new AlertDialog.Builder(MyPreferenceFragment.this.getActivity())
							.setMessage("すべてのフラグをクリアします。")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// keep the stored credentials, remove everything else

											SharedPreferences prefs = AppController.getPrivateSharedPreferences(MyPreferenceFragment.this.getActivity());

											// Removals go into the Editor and take effect only at
											// commit, so iterating getAll() while queueing
											// removals is fine. Example: with keys
											// ENCRYPTED_USER_ID, ENCRYPTED_PASSWORD and X, only X
											// is removed.
											SharedPreferences.Editor edit = prefs.edit();

											for (String key : prefs.getAll().keySet()) {
												if (key.equals("ENCRYPTED_USER_ID")
														|| key.equals("ENCRYPTED_PASSWORD")) {
													continue;
												}
												edit.remove(key);
											}

											// commit writes synchronously; its boolean result is
											// ignored.
											edit.commit();
										}

									}).setNegativeButton("Cancel", null).show();

					return true;
				}

			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is active only while the fragment is resumed, and onPause removes it before
		// super.onPause.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		L.d("onSharedPreferenceChanged key=" + key);

		// The three checks are independent, and any other key changes nothing. Interval summaries
		// append " min." to the stored text, so "5" shows as "5 min.".
		if (key.equals(getString(R.string.key_soc_get_interval))) {
			EditTextPreference pref = (EditTextPreference) getPreferenceScreen()
					.findPreference(key);
			if (pref != null) {
				pref.setSummary(pref.getText() + " min.");
			}
		}
		if (key.equals(getString(R.string.key_stations_get_interval))) {
			EditTextPreference pref = (EditTextPreference) getPreferenceScreen()
					.findPreference(key);
			if (pref != null) {
				pref.setSummary(pref.getText() + " min.");
			}
		}
		if (key.equals(getString(R.string.key_speech_setting))) {
			ListPreference pref = (ListPreference) getPreferenceScreen()
					.findPreference(key);
			if (pref != null) {
				// getEntry gives the label shown for the selected value rather than the stored
				// value.
				pref.setSummary(pref.getEntry());
			}
		}
	}
}
