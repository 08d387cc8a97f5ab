/*
 * Main screen of the app. Startup is split in two. onCreate sets up crash reporting, controllers,
 * fonts and notification channels, then asks for permissions. When the answer comes back through
 * onRequestPermissionsResult, preStart runs, and start inflates the layout, attaches the hidden
 * header and footer templates and begins a version check. The version check's one-shot callback
 * reveals the footer and starts the wizard. inCreatePhase makes onResume repeat the version check
 * and refreshes only after start has run. The other lifecycle hooks switch keep-screen-on and
 * speech on and off, route notification taps by REQ_CD, and relaunch the activity through
 * restartFlag.
 */
package com.taltelix.app;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.taltelix.app.controller.AppController;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.controller.MapController;
import com.taltelix.app.controller.ReservationDetailController;
import com.taltelix.app.controller.VersionController;
import com.taltelix.util.Consts;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends FragmentActivity {

	/**
	 * Written in preStart from the Play services check and static so other code can read it. It
	 * stays false until preStart has run.
	 */
	public static boolean googlePlayServicesAvailable;

	// set once the status bar padding has been applied to the inflated layout
	private boolean hasSetStatusBarTranslucent = false;

	// relaunch the activity after it has been destroyed
	private boolean restartFlag = false;

	/**
	 * Stays true from creation until start() finishes. onResume uses it to skip the version check
	 * and controller refreshes, because start's own checkVersion covers the first launch.
	 */
	private boolean inCreatePhase = true;

	/**
	 * Holds a callback only between start() and the first version check that runs it. The callback
	 * nulls this field itself, so later checks from onResume pass null.
	 */
	private Runnable checkVersionCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		inCreatePhase = true;
		super.onCreate(savedInstanceState);

		// Crash reporting is disabled whenever isDebugMode reports USB debugging on, so reports
		// only come from devices without ADB enabled. The build keys set below are attached to
		// every report.
		Fabric.with(this, new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder()
						.disabled(isDebugMode()).build()).build());
		Crashlytics.setString("BUILD_TYPE", BuildConfig.BUILD_TYPE);
		Crashlytics.setInt("VERSION_CODE", BuildConfig.VERSION_CODE);
		Crashlytics.setString("VERSION_NAME", BuildConfig.VERSION_NAME);
		Crashlytics.setBool("TEST_RELEASE", BuildConfig.TEST_RELEASE);

		Controller.init(this);
		AppController.resetContentIdSetStack();

		L.d(MainActivity.class.getSimpleName() + ".onCreate");

		// Forces English as the process default locale, which affects any later default-locale
		// formatting of numbers and dates.
		Locale.setDefault(Locale.ENGLISH);

		App.init(this);

		Event.init();

		// Load fonts
		try {
			// A font loading failure is only logged, and startup carries on without those fonts.
			Util.loadAssetsFonts(this);
		} catch (IOException e) {
			L.e(e);
		}

		// The listener calls preStart whatever isGranted says, so the app starts even when
		// permissions are refused. activity_main is not inflated until this fires, so nothing
		// earlier in onCreate may look up layout views.
		Util.checkPermissions(this, Util.getPermissionList(this),
				new Util.OnRequestPermissionsResultListener() {

					@Override
					public void onResult(boolean isGranted) {
						MainActivity.this.preStart();
					}

				});

		// Status bar color change in Android 5.0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(
					R.color.status_bar_color));
		}

		// create NotificationChannel if Android 8.0 (API 26).
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channel ids "reservation" and "charging" must match the ids used when posting
		// notifications. Re-creating an existing channel with the same values does nothing, so
		// running this on every onCreate is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel nc = new NotificationChannel("reservation", "Reservation", NotificationManager.IMPORTANCE_DEFAULT);
			NotificationChannel nc2 = new NotificationChannel("charging", "Charging", NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(nc);
			nm.createNotificationChannel(nc2);
		}
	}

	/**
	 * Reads the global ADB_ENABLED setting, treating a missing value as 0. It returns true
	 * whenever USB debugging is on, whatever the build type.
	 */
	public boolean isDebugMode() {
		return android.provider.Settings.Global.getInt(getContentResolver(),
				android.provider.Settings.Global.ADB_ENABLED, 0) != 0;
	}

	private void checkVersion() {
		// A fresh VersionController is made on each call. It gets the startup callback only on the
		// first check; later checks get null.
		new VersionController().checkVersion(checkVersionCallback);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs on every focus change because the target views exist only after start() inflates
		// the layout. Until then setStatusBarTranslucent finds no lRoot and tries again at the
		// next focus change.
		setStatusBarTranslucent();
	}

	/**
	 * レイアウトをほとんど変えずにステータスバーを暗くする
	 * (「ステータスバーは暗いが、ヘッダーバーなどは高さが変わらない」状態に見える)
	 */
	protected void setStatusBarTranslucent() {
		// The once-only guard matters because setPaddingTopAndAddHeight adds to heights, so a
		// second pass would grow the header bars by another status bar height.
		if (this.hasSetStatusBarTranslucent) {
			return;
		}

		View lRoot = findViewById(R.id.lRoot);
		if (lRoot != null) {

			// Example with a 24px status bar: lRoot gets -24 top padding, which pulls everything
			// under the bar. lHeaderBar and lHeaderStationInfo get 24px padding and 24px extra
			// height, so their visible part keeps its size. The search box, wizard and middle area
			// get padding only, so their content simply moves down.
			int statusBarHeight = Util.getStatusBarHeight(this);

			// shift the whole content up under the status bar
			lRoot.setPadding(0, -statusBarHeight, 0, 0);

			// push the headers back down below the status bar
			this.setPaddingTopAndAddHeight(R.id.lHeaderBar, statusBarHeight, statusBarHeight);

			this.setPaddingTopAndAddHeight(R.id.lHeaderStationInfo, statusBarHeight, statusBarHeight);
			this.setPaddingTopAndAddHeight(R.id.lHeaderSearchBox, statusBarHeight, 0);
			this.setPaddingTopAndAddHeight(R.id.lRootWizard, statusBarHeight, 0);
			this.setPaddingTopAndAddHeight(R.id.lMiddle, statusBarHeight, 0);

			this.hasSetStatusBarTranslucent = true;
		}
	}

	protected void setPaddingTopAndAddHeight(int containerId, int paddingTop, int addHeight) {
		// A missing view is skipped, so ids absent from the current layout are harmless.
		View container = findViewById(containerId);
		if (container == null) return;

		// Sets left, right and bottom padding to 0 as well as the top.
		container.setPadding(0, paddingTop, 0, 0);

		ViewGroup.LayoutParams lp = container.getLayoutParams();
		// addHeight is added to the current LayoutParams height; passing 0 leaves the height as it
		// was.
		lp.height += addHeight;
		container.setLayoutParams(lp);
	}

	/**
	 * start処理をする前に、必要な処理をする
	 */
	private void preStart() {
		// The order is: GPS check, then start inflates the UI, then the Play services check so
		// that any error dialog shows over the inflated screen, then the keyboard is hidden.
		Util.checkGPSService(this);

		start();

		GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
		int code = ga.isGooglePlayServicesAvailable(this);
		googlePlayServicesAvailable = code == ConnectionResult.SUCCESS;
		L.d("googlePlayServicesAvailable="
				+ googlePlayServicesAvailable);
		if (!googlePlayServicesAvailable) {
			// getErrorDialog can return null for a code it cannot resolve, hence the null check.
			// Request code 0 is not handled in onActivityResult.
			Dialog dlg = ga.getErrorDialog(this, code, 0);
			if (dlg != null) {
				dlg.show();
			}
		}

		Util.hideKeyboard(this);
	}

	/**
	 * アプリケーションの起動処理をする。
	 * パーミッション取得後にのみ呼ばれる。
	 */
	private void start() {

		// The content view is set here rather than in onCreate, so layout views exist only after
		// the permission step.
		setContentView(R.layout.activity_main);

		// Fonts are applied to the tree as inflated from activity_main, before prepareViews
		// attaches its extra views.
		Util.applyFonts(Util.findRootViewGroup(this));

		prepareViews();

		App.navigationDrawerController.setEnable(false);

		// Run by VersionController when the check finishes. The footer left INVISIBLE by
		// prepareViews becomes visible and the wizard starts, both only once because the callback
		// clears its own field.
		checkVersionCallback = new Runnable() {

			@Override
			public void run() {
				MainActivity.this.checkVersionCallback = null;

				MainActivity.this.findViewById(R.id.lFooter).setVisibility(View.VISIBLE);

				App.wizardController.init();
			}

		};
		checkVersion();

		// From here on, onResume performs its own version check and the information and
		// user-option refreshes.
		this.inCreatePhase = false;
	}

	private void prepareViews() {
		// Each template is created with the id it must carry, hidden, and added to its container.
		// setStatusBarTranslucent and other code later look these views up by those ids. The
		// containers must exist in activity_main.
		ViewGroup lHeaderBarContainer = findViewById(R.id.lHeaderBarContainer);
		View header_bar = Controller.createViewById(R.layout.header_bar, R.id.lHeaderBar);
		header_bar.setVisibility(View.GONE);
		lHeaderBarContainer.addView(header_bar);

		ViewGroup lHeader = findViewById(R.id.lHeader);
		View station_info_header = Controller.createViewById(R.layout.station_info__header, R.id.lHeaderStationInfo);
		station_info_header.setVisibility(View.GONE);
		lHeader.addView(station_info_header);

		View header_search_box = Controller.createViewById(R.layout.header_search_box, R.id.lHeaderSearchBox);
		header_search_box.setVisibility(View.GONE);
		lHeader.addView(header_search_box);

		ViewGroup lMiddle = findViewById(R.id.lMiddle);
		View station_info_container = Controller.createViewById(R.layout.station_info__container, R.id.lStationInfo);
		// INVISIBLE rather than GONE, so the station info container is still measured and keeps
		// its space in lMiddle.
		station_info_container.setVisibility(View.INVISIBLE);
		lMiddle.addView(station_info_container);

		View charging_status = Controller.createViewById(R.layout.charging_status, R.id.lChargingStatus);
		charging_status.setVisibility(View.GONE);
		lMiddle.addView(charging_status);

		ViewGroup lFooter = findViewById(R.id.lFooter);

		View lCharging = Controller.createViewById(R.layout.charging, R.id.lCharging);
		lCharging.setVisibility(View.GONE);
		lFooter.addView(lCharging);

		View lSiteTypeSelect = Controller.createViewById(R.layout.map__station_type_select, R.id.lSiteTypeSelect);
		lSiteTypeSelect.setVisibility(View.GONE);
		lFooter.addView(lSiteTypeSelect);

		View lRecommendSelectMessage = Controller.createViewById(R.layout.recommend__select_message, R.id.lRecommendSelectMessage);
		lRecommendSelectMessage.setVisibility(View.GONE);
		lFooter.addView(lRecommendSelectMessage);

		View lRecommendTripPlannerInfo = Controller.createViewById(R.layout.recommend__trip_planner__info, R.id.lRecommendTripPlannerInfo);
		lRecommendTripPlannerInfo.setVisibility(View.GONE);
		lFooter.addView(lRecommendTripPlannerInfo);

		View lFooterButtons = Controller.createViewById(R.layout.map__footer_buttons, R.id.lFooterButtons);
		lFooterButtons.setVisibility(View.GONE);
		lFooter.addView(lFooterButtons);

		// The whole footer stays hidden until the version check callback shows it.
		lFooter.setVisibility(View.INVISIBLE);

		this.initTripPlannerFooter();
	}

	private void initTripPlannerFooter() {
		final LinearLayout lRouteInfo = this.findViewById(R.id.lRouteInfo);
		// maxY is the panel height minus 64dp, so the panel can be dragged down until only 64dp is
		// left, and up to translation 0. Example: height 400px and 64dp = 128px at 2x density
		// gives a range of 0 to 272.
		final float defaultMarginBottom = Util.dpToPixels(this, 64);
		lRouteInfo.setOnTouchListener(new View.OnTouchListener() {

			// translation limits while dragging the panel
			private float minY = 0;

			private float maxY;

			private float startRawY;

			private float startTransY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Always returning true consumes every touch, so the panel's own click handling
				// never sees it. Actions other than down and move change nothing.
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						this.startRawY = event.getRawY();
						this.startTransY = v.getTranslationY();
						this.maxY = v.getHeight() - defaultMarginBottom;
						break;
					case MotionEvent.ACTION_MOVE:
						// Raw screen coordinates are used because view-relative Y would move along
						// with the translated view and make the drag jitter. The offset is
						// measured from the position at ACTION_DOWN.
						float diffY = (event.getRawY() - this.startRawY);
						float newY = this.startTransY + diffY;
						L.d("MotionEvent.ACTION_MOVE new y=" + newY);

						newY = Math.max(this.minY, newY);
						newY = Math.min(this.maxY, newY);

						v.setTranslationY(newY);
						break;
				}
				return true;
			}

		});
	}

	@Override
	protected void onResume() {
		L.d(MainActivity.class.getSimpleName() + ".onResume");
		super.onResume();

		if (!this.inCreatePhase) { // 初回は他の処理でチェックする
			this.checkVersion();
		}

		// do not shutdown screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Speech starts only when the device has a recognizer and the setting is SPEECH_ALWAYS.
		// onPause, however, stops it whenever a recognizer exists.
		if (SpeechRecognizer.isRecognitionAvailable(this)) {
			if (AppController.getSpeechSetting() == Consts.SPEECH_ALWAYS) {
				App.speechController.start();
			}
		}

		if (!this.inCreatePhase) {
			// Each controller may be null, hence the checks. The user option fetch needs both a
			// login and a map controller.
			if (App.informationController != null) {
				App.informationController.showOrUpdate(false);
			}

			if (App.isLogined && App.mapController != null) {
				MapController.getUserOption(null);
			}
		}
	}

	/**
	 * Handles intents delivered from notifications.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		L.d("onNewIntent. dump extras.");
		// Only debug logging of every extra, with null values printed as NULL.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key: extras.keySet()) {
				Object value = extras.get(key);
				L.d("dump extras:" + key + "=" + (value != null ? value : "NULL") + " type=" + (value != null ? value.getClass().getName() : "NULL"));
			}
		}

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// A missing REQ_CD reads as 0.
		int reqCd = intent.getIntExtra("REQ_CD", 0);
		L.d("reqCd=" + reqCd);

		switch (reqCd) {
			case Consts.REQ_CD_CHARGING_STATUS:
				// The charging notification is dismissed before the status screen is opened.
				nm.cancel(Consts.NOTIFICATION_ID_CHARGING_STATUS);
				if (App.activateChargerController != null) {
					App.activateChargerController.showStatus();
				}
				break;

			// reservation notifications
			case Consts.REQ_CD_RESERVATION_BEFORE_10MIN:
			case Consts.REQ_CD_RESERVATION_AFTER_20MIN:
			case Consts.REQ_CD_RESERVATION_AFTER_30MIN:
			case Consts.REQ_CD_RESERVATION_AFTER_34MIN:
			case Consts.REQ_CD_RESERVATION_AFTER_35MIN:
				long startTs = intent.getLongExtra("START_TS", 0);
				// A missing START_TS (0) skips the controller call, but the reservation
				// notifications are still cancelled.
				if (startTs != 0) {
					ReservationDetailController.onNotification(reqCd, startTs);
				}

				// cancel(tag, id) matches only that exact tag, so both tags used for reservation
				// notifications are cancelled under the same id.
				nm.cancel("default", Consts.NOTIFICATION_ID_RESERVATION);
				nm.cancel("cancel", Consts.NOTIFICATION_ID_RESERVATION);
				break;

			default:
				String title = intent.getStringExtra("title");
				// Any other intent opens the ticket view only when its title contains a fixed
				// marker and a user is logged in.
				if (title != null && title.contains("DriveTheArc Notification") && App.isLogined) {
					if (App.myTicketController != null) {
						App.myTicketController.show(false);
					}
				}
				break;
		}

	}

	@Override
	protected void onPause() {
		L.d(MainActivity.class.getSimpleName() + ".onPause");
		super.onPause();

		// Undoes the keep-screen-on flag set in onResume.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (SpeechRecognizer.isRecognitionAvailable(this)) {
			App.speechController.stop();
		}
	}

	public void restart() {
		// finish() leads to onDestroy, which sees the flag and launches a new instance.
		this.restartFlag = true;

		this.finish();
	}

	@Override
	protected void onDestroy() {
		L.d(MainActivity.class.getSimpleName() + ".onDestroy");

		// Teardown runs in this order: map, all intervals, the optional relaunch, and then all
		// notifications posted by this app.
		App.mapController.destroy();

		Util.clearIntervalAll();

		if (this.restartFlag) {
			// The flag is cleared before the new instance is started.
			this.restartFlag = false;

			Intent intent = new Intent();
			intent.setClass(this, this.getClass());
			this.startActivity(intent);
		}

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While the display is not clickable, back is swallowed: super is never called, so the
			// default back handling does not run.
			if (!AppController.isDisplayClickable()) {
				return false; // do not pass super.
			}

			// Checked in priority order and the first match wins. performClickIfVisible returns
			// true when it clicked something, which is why its branches have empty bodies. The
			// quit confirmation appears only when nothing else handled the key.
			if (App.navigationDrawerController != null
					&& App.navigationDrawerController.isOpen()) {
				App.navigationDrawerController.close();
			} else if (App.tutorialController != null
					&& App.tutorialController.isShown()) {
				// tutorialが出ている時は何もしない
			} else if (Util.performClickIfVisible(this, R.id.ivHeaderBackSlide)) {
			} else if (Util.performClickIfVisible(this, R.id.ivHeaderBack)) {
			} else if (Util.performClickIfVisible(this, R.id.tvBack)) {
			} else if (Util.performClickIfVisible(this, R.id.tvNo)) {
			} else if (Util.performClickIfVisible(this,
					R.id.tvStationInfoCancel)) {
			} else if (App.stationInfoController != null && App.stationInfoController.closeSelectSiteType()) {
				// do nothing
			} else if (Util.performClickIfVisible(this,
					R.id.tvFooterLeftButton)) {
			} else {
				// The title is empty; OK finishes the activity and Cancel does nothing.
				Util.confirm(this, "",
						"Are you sure you want to close this application?",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.finish();
							}
						}, new Runnable() {

							@Override
							public void run() {
								// do nothing
							}
						});

			}
			return false;// do not pass super.
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results for the speech request code are forwarded to the speech
		// controller; all other results go straight to super.
		if (requestCode == Consts.REQ_CD_RECOGNIZE_SPEECH && resultCode == RESULT_OK) {

			ArrayList<String> recognitionResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			App.speechController.onSpeechRecognized(recognitionResult);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Only the first grant result is checked, so with several permissions the listener sees
		// just the first one's outcome. An empty result array (a cancelled request) counts as
		// refused, so preStart still runs.
		boolean result = grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// requestCode is not checked, so any permission result is passed on to the registered
		// listener.
		Util.fireOnRequestPermissionsResultListener(result);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
