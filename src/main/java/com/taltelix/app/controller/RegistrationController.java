/*
 * Runs the account screens of a setup wizard: terms and privacy consent, the user-details form,
 * the vehicle and cruising-range form, the station-service step and a closing yes/no step, plus
 * the change-password and forgot-password or user-ID screens. Each screen is built with
 * showContainer and showHeaderBar, its buttons validate input, call App.webApiClient
 * asynchronously, and move on from the success callback. One shared UserInfo record carries
 * entered values between screens. insertMode decides whether the flow creates an account or edits
 * the one fetched by updateRegistration, and the vehicle catalogue is cached in makeVehicleList.
 */
package com.taltelix.app.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.UserInfo;
import com.taltelix.app.model.Vehicle;
import com.taltelix.util.HyphenAppendTextWatcher;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationController extends AppController {

	/**
	 * Lookaheads require at least one digit and one ASCII letter, and the whole string must be 8
	 * to 100 characters taken only from letters, digits and the listed punctuation.
	 */
	private String password_pattern = "^(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z\\_!\\x22\\#$%&@'()\\[\\]\\{\\}\\?*`;:<>+=|^¥~,-./]{8,100}$"; // 8문자 이상 (영문 포함, 특수문자 + , . - _ ./) 

	/**
	 * Shared by every screen; replaced as a whole by updateRegistration and by clean.
	 */
	private UserInfo userInfo = new UserInfo();
	/**
	 * True for a new sign-up (set by initRegistrationTerms), false after updateRegistration; it
	 * picks button labels, which fields show, and whether userNew or userUpdate is called.
	 */
	private boolean insertMode = true;

	/**
	 * Make name mapped to its vehicles, in the order the server listed them; null means not loaded
	 * yet, and a failed load sets it back to null.
	 */
	private Map<String, List<Vehicle>> makeVehicleList = null;

	/**
	 * Remembers the last radio choice on the final step, so that rebuilding that screen after a
	 * rollback can click it again; 0 means nothing chosen yet.
	 */
	private int preSelectedId = 0;

	private void backToLogin() {
		App.wizardController.initLogin();
	}

	public void initRegistration() {
		initRegistration2();
	}

	/**
	 * Starts the sign-up flow in insert mode; onAgreed runs only after the terms page and then the
	 * privacy page have both been accepted.
	 */
	public void initRegistrationTerms(final Runnable onAgreed, boolean updateNotice) {
		App.track("reg_terms");
		insertMode = true;
		showContainer(R.layout.registration01, 0);
		showHeaderBar(getString(R.string.registration01), null);

		// Agree stays disabled until the page has loaded without a main-frame error.
		initWebView((WebView) findViewById(R.id.myWebView), getString(R.string.url_terms_of_service),
				findViewById(R.id.tvAgree));

		findViewById(R.id.tvDisagree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disagree();
			}
		});
		findViewById(R.id.tvAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_terms,registration,click,btn_agree");
				initRegistrationPrivacyPolicy(onAgreed);
			}
		});

		// 문서 업데이트 경고창
		if (updateNotice) {
			// Shown on top of the terms page; its button only dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Legal Documents Update");
			builder.setMessage(
					"We've updated our Terms of Service and Privacy Policy. To continue using DRIVEtheARC, you need to confirm that you have read and agreed to the updated Terms of Service and Privacy.");
			builder.setPositiveButton("Next", null);
			builder.show();
		}

	}

	/**
	 * Hides the content at once, then fades the container out and goes back to the splash screen
	 * once the close has finished.
	 */
	private void disagree() {
		App.track("reg_terms,registration,click,btn_disagree");
		findViewById(R.id.lContainer).setVisibility(View.GONE);
		closeHeaderBar();
		closeContainer(DEFAULT_FADE_DURATION, new Runnable() {
			@Override
			public void run() {
				App.wizardController.initSplash();
			}
		}, null);
	}

	/**
	 * Each call installs a new client, so the failure flag belongs to this one page load; once a
	 * main-frame error has been seen, the button stays disabled even though onPageFinished still
	 * fires.
	 */
	private void initWebView(WebView webView, String url, final View buttonView) {
		buttonView.setEnabled(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			boolean mIsFailure;

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Errors from subresources and frames are ignored, so a missing image does not
				// block agreeing.
				if (request.isForMainFrame()) {
					mIsFailure = true;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!mIsFailure) {
					buttonView.setEnabled(true);
				}
			}
		});
		webView.loadUrl(url);
		webView.getSettings().setBuiltInZoomControls(true);
	}

	/**
	 * Reuses the terms layout with the privacy URL; agreeing here completes the consent step.
	 */
	public void initRegistrationPrivacyPolicy(final Runnable onAgreed) {
		App.track("reg_privacy");
		showContainer(R.layout.registration01, 0);
		showHeaderBar(getString(R.string.registration01b), null);
		initWebView((WebView) findViewById(R.id.myWebView), getString(R.string.url_privacy_policy),
				findViewById(R.id.tvAgree));

		findViewById(R.id.tvDisagree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disagree();
			}
		});
		findViewById(R.id.tvAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_privacy,registration,click,btn_agree");
				// The flag is written before onAgreed runs, so the next step already sees consent
				// stored.
				saveConfig(getString(R.string.flag_privacy_policy_agreed), "1");

				onAgreed.run();
			}
		});
	}

	public void initRegistration2() {
		initRegistration2Body();
	}

	/**
	 * One form serves both modes: sign-up shows only id, password and email, while edit mode shows
	 * the profile fields and locks the id.
	 */
	public void initRegistration2Body() {
		App.track("reg_user_reg1");
		// set the layout
		showContainer(R.layout.registration02, DEFAULT_FADE_DURATION);
		showHeaderBar(getString(R.string.registration02), R.id.tvBack);
		prepare();
		final EditText etUserId = findViewById(R.id.etUserId);
		etUserId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Skips the check when the field is not on screen, such as while the form is being
				// replaced.
				if (!etUserId.isShown())
					return;
				// when focus lost
				if (!hasFocus) {
					if (((EditText) v).getText().toString().length() < 4) {
						alert("Warning", Controller.getString(R.string.warning_userid_length));
					}
				}
			}
		});
		final EditText etPass = findViewById(R.id.etPassword);
		etPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!etPass.isShown())
					return;
				// when focus lost
				if (!hasFocus) {
					if (!((EditText) v).getText().toString().matches(password_pattern)) {
						alert("Warning", Controller.getString(R.string.warning_password_check));
					}
				}
			}
		});
		// Fields are refilled from userInfo, so values typed earlier come back after navigating
		// away and back.
		etUserId.setText(userInfo.userId);
		if (insertMode) {
			((EditText) findViewById(R.id.etPassword)).setText(userInfo.password);
			((EditText) findViewById(R.id.etPasswordConfirm)).setText(userInfo.passwordConfirm);
			findViewById(R.id.lFirstName).setVisibility(View.GONE);
			findViewById(R.id.lLastName).setVisibility(View.GONE);
			findViewById(R.id.lPhone).setVisibility(View.GONE);
			findViewById(R.id.lCityHome).setVisibility(View.GONE);
			findViewById(R.id.lCityWork).setVisibility(View.GONE);
			findViewById(R.id.lQuestion1).setVisibility(View.GONE);

			// Each pattern turns its phrase in the description into a link; the transform filter
			// ignores the matched text and always returns the fixed URL.
			final TextView tvDescription = findViewById(R.id.tvDescription);
			Pattern pattern;
			{
				pattern = Pattern.compile("Privacy Policy");
				final String url = getString(R.string.url_privacy_policy);
				Linkify.addLinks(tvDescription, pattern, url, null, new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String str) {
						return url;
					}
				});
			}
			{
				pattern = Pattern.compile("Terms of Service");
				final String url = getString(R.string.url_terms_of_service);
				Linkify.addLinks(tvDescription, pattern, url, null, new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String str) {
						return url;
					}
				});
			}
			((TextView) findViewById(R.id.tvBack)).setText("Disagree");
			((TextView) findViewById(R.id.tvNext)).setText("Agree");

		} else {
			// The user id cannot be changed once the account exists.
			etUserId.setEnabled(false);
			findViewById(R.id.lPassword).setVisibility(View.GONE);
			findViewById(R.id.lPasswordConfirm).setVisibility(View.GONE);
			findViewById(R.id.tvDescription).setVisibility(View.GONE);
		}

		((EditText) findViewById(R.id.etFirstName)).setText(userInfo.firstName);
		((EditText) findViewById(R.id.etLastName)).setText(userInfo.lastName);
		((EditText) findViewById(R.id.etPhone)).setText(userInfo.phone);
		((EditText) findViewById(R.id.etEmail)).setText(userInfo.email);
		((TextView) findViewById(R.id.tvCityHome)).setText(userInfo.homeCity);
		((TextView) findViewById(R.id.tvCityWork)).setText(userInfo.workCity);
		((Switch) findViewById(R.id.switchIsHomeCharging)).setChecked(userInfo.isHomeCharging);

		// Copies every field back into userInfo, hidden ones included; it must run before leaving
		// the screen or the typed values are lost.
		final Runnable userInfoSaver = new Runnable() {
			@Override
			public void run() {
				userInfo.userId = ((EditText) findViewById(R.id.etUserId)).getText().toString();
				userInfo.password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
				userInfo.passwordConfirm = ((EditText) findViewById(R.id.etPasswordConfirm)).getText().toString();
				userInfo.firstName = ((EditText) findViewById(R.id.etFirstName)).getText().toString();
				userInfo.lastName = ((EditText) findViewById(R.id.etLastName)).getText().toString();
				userInfo.phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
				userInfo.email = ((EditText) findViewById(R.id.etEmail)).getText().toString();
				userInfo.homeCity = ((TextView) findViewById(R.id.tvCityHome)).getText().toString();
				userInfo.workCity = ((TextView) findViewById(R.id.tvCityWork)).getText().toString();
				userInfo.isHomeCharging = ((Switch) findViewById(R.id.switchIsHomeCharging)).isChecked();
			}
		};

		((EditText) findViewById(R.id.etPhone)).addTextChangedListener(new HyphenAppendTextWatcher(new int[] { 3, 7 }));

		// Enter on the email field closes the keyboard instead of moving focus.
		setOnKeyHideKeyboard(R.id.etEmail);

		// In insert mode the typed values are kept for the next visit; in edit mode the screen
		// closes without saving anything.
		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_user_reg1,registration,click,btn_back");
				Util.hideKeyboard(getActivity());

				if (insertMode) {
					userInfoSaver.run();
					backToLogin();
				} else {
					end();
				}
			}
		});

		// The ZIP picker's chosen object becomes the label through toString; userInfo only takes
		// it when userInfoSaver runs.
		View lCityHome = findViewById(R.id.lCityHome);
		final TextView tvCityHome = findViewById(R.id.tvCityHome);
		lCityHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideListZipController controller = new SlideListZipController();
				controller.setTitle("City (Home)");
				controller.setHint("Enter 5-digit ZIP Code");
				controller.open(new SlideController.OnSelectedListener() {
					@Override
					public void onSelected(Object o) {
						tvCityHome.setText(o.toString());
					}
				});
			}
		});

		View lCityWork = findViewById(R.id.lCityWork);
		final TextView tvCityWork = findViewById(R.id.tvCityWork);
		lCityWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideListZipController controller = new SlideListZipController();
				controller.setTitle("City (Work)");
				controller.setHint("Enter 5-digit ZIP Code");
				controller.open(new SlideController.OnSelectedListener() {
					@Override
					public void onSelected(Object o) {
						tvCityWork.setText(o.toString());
					}
				});
			}
		});

		// Every failed check adds one line to a single warning, so the user sees all problems in
		// one alert.
		findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_user_reg1,registration,click,btn_next");
				StringBuilder warning = new StringBuilder();

				Util.hideKeyboard(getActivity());

				// checks
				{
					// Edit mode has no password fields, so only id and email are required there.
					int[] nIdsCheck;
					if (insertMode) {
						nIdsCheck = new int[] { R.id.etUserId, R.id.etPassword, R.id.etPasswordConfirm, R.id.etEmail };
					} else {
						nIdsCheck = new int[] { R.id.etUserId, R.id.etEmail };
					}
					checkAllFields(nIdsCheck, warning);
				}
				final EditText etUserId = findViewById(R.id.etUserId);
				if (insertMode) {
					// 아이디 조건
					if (etUserId.getText().toString().length() < 4) {
						warning.append(
								"- " + Controller.getString(R.string.warning_userid_length) + "\n");
					}

					// The pattern also demands 8 characters, so a password such as "abc12" adds
					// both the length line and the character line.
					if (((EditText) findViewById(R.id.etPassword)).getText().toString().length() < 8) {
						warning.append(
								"- " + Controller.getString(R.string.warning_password_length) + "\n");
					}

					if (!((EditText) findViewById(R.id.etPassword)).getText().toString().matches(password_pattern)) {
						warning.append(
								"- " + Controller.getString(R.string.warning_password_characters) + "\n");
					}
					checkPassword(warning);
				}
				final EditText etEmail = findViewById(R.id.etEmail);
				// The email is checked in both modes and takes focus when it is invalid.
				if (!Util.isValidEmail(etEmail.getText())) {// email
					warning.append("- " + Controller.getString(R.string.invalid_email) + "\n");
					findViewById(R.id.etEmail).requestFocus();
				}

				if (warning.length() > 0) { // object not saved yet
					AppController.alert("User Registration Failure", warning.toString());
					return;
				}

				// An edit with an unchanged email skips the server check and saves straight away.
				if (!insertMode && userInfo.email.equals(etEmail.getText().toString())) {
					userInfoSaver.run();
					updateUserInfo();
					return;
				}

				// check user exist
				final String targetID = insertMode ? etUserId.getText().toString() : "X";

				App.webApiClient.asyncRequest(false, new WebApiTask() {
					@Override
					public String doRequest() throws IOException {
						return App.webApiClient.userRegCheck(targetID, etEmail.getText().toString());
					}

					@Override
					public void onSuccess(String result) {
						L.d(result);
						// Fields are saved only after the server accepts the id and email, then
						// the flow moves on by mode.
						userInfoSaver.run();

						if (insertMode) {
							initRegistration3CarInfo();
						} else {
							updateUserInfo();
						}
					}

					@Override
					public void onError(String result) {
						// Only the first comma becomes a line break, so "a,b,c" is shown as "a"
						// and then "b,c".
						alert("Error", result.replaceFirst(",", "\n"));
					}
				});
			}
		});

	}

	/**
	 * Loads the current user, switches to edit mode and opens the screen matching menuId; any
	 * other menu id opens nothing.
	 */
	public void updateRegistration(final int menuId) {
		App.webApiClient.asyncRequest(false, new WebApiTask() {
			@Override
			public String doRequest() throws IOException {
				String response = App.webApiClient.userGet();
				L.d("get=" + response);

				try {
					// Parsing happens inside doRequest, and a JSONException is rethrown as
					// IOException so the request counts as failed and no screen opens.
					userInfo = UserInfo.parseJSONString(response);
					return null;
				} catch (JSONException e) {
					L.e(e);
					throw new IOException(e);
				}

			}

			@Override
			public void onError(String result) {
			}

			@Override
			public void onSuccess(String result) {
				insertMode = false;

				switch (menuId) {
				case R.id.nav_user1: {
					initRegistration2();
					break;
				}
				case R.id.nav_user2: {
					prepareUserInfoWithVehicle(new Runnable() {
						@Override
						public void run() {
							initRegistration3CarInfo();
						}
					});
					break;
				}
				case R.id.nav_user3: {
					prepareUserInfoWithVehicle(new Runnable() {
						@Override
						public void run() {
							initRegistration5();
						}
					});
					break;
				}
				}
			}
		});
	}

	/**
	 * After the catalogue is loaded, swaps userInfo.vehicle for the catalogue entry with the same
	 * id, so the pickers work with an object taken from makeVehicleList; without a match the
	 * fetched vehicle is kept.
	 */
	private void prepareUserInfoWithVehicle(final Runnable callback) {
		loadVehicleListInRegistration(new Runnable() {
			@Override
			public void run() {
				// The labelled break leaves both loops at the first matching id.
				search:
				for (List<Vehicle> list : makeVehicleList.values()) {
					for (Vehicle e : list) {
						if (e.vehicleId.equals(userInfo.vehicle.vehicleId)) {
							userInfo.vehicle = e;
							break search;
						}
					}
				}
				callback.run();
			}
		});
	}

	/**
	 * The pickers are wired only after the catalogue has loaded; until then both labels stay
	 * blank.
	 */
	public void initRegistration3CarInfo() {
		App.track("reg_user_car");

		// layout
		showContainer(R.layout.registration03, DEFAULT_FADE_DURATION);
		showHeaderBar(getString(R.string.registration03), R.id.tvBack);

		prepare();

		final View lMake = findViewById(R.id.lMake);
		final View lModel = findViewById(R.id.lModel);
		final TextView tvMake = findViewById(R.id.tvMake);
		final TextView tvModel = findViewById(R.id.tvModel);

		tvMake.setText("");
		tvModel.setText("");

		final EditText editTextCruisingRange = findViewById(R.id.etCruisingRange);
		if (userInfo.cruisingRange > 0) {
			// A range of 150.0 is shown as "150", 150.5 stays as it is, and 0 or less leaves the
			// field empty.
			editTextCruisingRange.setText(String.valueOf(userInfo.cruisingRange).replaceFirst("\\.0$", ""));
		}

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_user_car,registration,click,btn_back");
				if (insertMode) {
					initRegistration2();
				} else {
					end();
				}
			}
		});
		final View tvNext = findViewById(R.id.tvNext);
		tvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_user_car,registration,click,btn_next");
				String rangeText = editTextCruisingRange.getText().toString();
				// Accepts an empty field or 1 to 3 digits with at most one decimal digit: "250.5"
				// passes, while "1000" and "25.55" are rejected.
				if (!rangeText.matches("(\\d{1,3}(\\.\\d)?)?")) {
					alert("Error", "Invalid input value");
					return;
				}

				// An empty field stores 0; a typed "0" or "0.0" is rejected.
				double cruisingRange = rangeText.equals("") ? 0 : Double.parseDouble(rangeText);
				if (!rangeText.equals("") && cruisingRange <= 0) {
					alert("Error", "Invalid range of input values");
					return;
				}
				userInfo.cruisingRange = cruisingRange;

				// Insert mode creates the account here; on success the credentials are stored
				// encrypted, an automatic login runs, and then the final step opens.
				if (insertMode) {
					App.webApiClient.asyncRequest(false, new WebApiTask() {
						@Override
						public String doRequest() throws IOException {
							return App.webApiClient.userNew(userInfo);
						}

						@Override
						public void onSuccess(String result) {

							// A failure to store the credentials is only logged, and the flow
							// still continues to the login.
							try {
								saveStringWithEncryption("ENCRYPTED_USER_ID", userInfo.userId);
								saveStringWithEncryption("ENCRYPTED_PASSWORD", userInfo.password);
							} catch (Exception e) {
								L.e(e);
							}

							L.d(result);
							App.wizardController.tryAutoLogin(new Runnable() {
								@Override
								public void run() {
									initRegistration6();
								}
							}, true);
						}

						@Override
						public void onError(String result) {
							App.track("reg_station_service,registration,click,failed");
							alert("Error", result);
						}
					});

				} else {
					// Edit mode saves, then reloads the user options and refreshes the driving
					// range before the continuation calls end.
					updateUserInfo(new Util.RingRunnable() {
						@Override
						public void run(final Runnable callback) {
							getUserOption(new Runnable() {
								@Override
								public void run() {
									if (App.drivingRange != null) {
										App.drivingRange.update();
									}
									callback.run();
								}
							});
						}
					});
				}
			}
		});

		// Runs once the catalogue is present; an empty catalogue returns before wiring, so tapping
		// make or model does nothing.
		final Runnable setUpCarPickers = new Runnable() {
			@Override
			public void run() {
				// 자동차 make 설정
				final String items[] = makeVehicleList.keySet().toArray(new String[] {});
				if (items.length == 0)
					return;

				lMake.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SlideListController controller = new SlideListController();
						controller.setTitle("Car Information");
						controller.setLabel("Make");
						controller.setItems(items);
						controller.setDefaultValue(userInfo.vehicle.make);
						controller.open(new SlideController.OnSelectedListener() {
							@Override
							public void onSelected(Object o) {
								tvMake.setText(o.toString());
								// o is one of the map's keys, so the lookup returns a list.
								List<Vehicle> list = makeVehicleList.get(o);
								// When the current vehicle is not in the chosen make, it becomes
								// that make's first entry, but the model label and range are
								// cleared and Next is disabled until a model is picked.
								if (!list.contains(userInfo.vehicle)) {
									userInfo.vehicle = list.get(0);
									updateModel(tvModel, "", editTextCruisingRange, tvNext);
								}

							}
						});
					}
				});

				// 자동차 model 설정
				lModel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SlideListController controller = new SlideListController();
						controller.setTitle("Car Information");
						controller.setLabel("Model");
						// Offers only the models of the current vehicle's make.
						controller.setItems(makeVehicleList.get(userInfo.vehicle.make).toArray());
						// With no model shown yet, false is passed instead of the vehicle as the
						// default value.
						controller.setDefaultValue(tvModel.getText().equals("") ? false : userInfo.vehicle);
						controller.open(new SlideController.OnSelectedListener() {
							@Override
							public void onSelected(Object o) {
								userInfo.vehicle = (Vehicle) o;
								updateModel(tvModel, o.toString(), editTextCruisingRange, tvNext);
							}
						});
					}
				});

				// A vehicle with no id defaults to the first model of the first make in server
				// order.
				if (userInfo.vehicle.vehicleId == null) {
					userInfo.vehicle = makeVehicleList.get(items[0]).get(0);
				}

				tvMake.setText(userInfo.vehicle.make);
				tvModel.setText(userInfo.vehicle.model);
			}
		};

		loadVehicleListInRegistration(setUpCarPickers);
	}

	/**
	 * Next is enabled only while a model is named; the range is cleared only when the label really
	 * changes, so picking the same model again keeps the typed range.
	 */
	private void updateModel(TextView tvModel, String model, EditText editTextCruisingRange, View tvNext) {
		tvNext.setEnabled(!model.equals(""));

		if (tvModel.getText().toString().equals(model))
			return;

		tvModel.setText(model);
		editTextCruisingRange.setText("");
	}

	/**
	 * Returns the cached catalogue at once; otherwise it fetches it and groups vehicles by make. A
	 * JSON parse error is only logged, and no callback runs then.
	 */
	private void loadVehicleList(final Runnable callback, final Runnable callbackErrorOK,
			final Runnable callbackErrorCancel) {
		if (makeVehicleList != null) {
			callback.run();
			return;
		}

		App.webApiClient.asyncRequest(false, new WebApiTask() {
			@Override
			public String doRequest() throws IOException {
				return App.webApiClient.vehicleList();
			}

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					JSONArray objects = obj.getJSONArray("objects");
					L.d(objects.toString());
					L.d("len=" + objects.length());
					final int len = objects.length();
					makeVehicleList = new LinkedHashMap<String, List<Vehicle>>();

					// Any casing of the matched word in a model name is rewritten in upper case.
					final Pattern pattern = Pattern.compile("LEAF", Pattern.CASE_INSENSITIVE);

					for (int i = 0; i < len; i++) {
						JSONObject vehicle = objects.getJSONObject(i);
						String make = vehicle.getString("make");
						// The first vehicle of a make creates that make's list.
						if (!makeVehicleList.containsKey(make)) {
							makeVehicleList.put(make, new ArrayList<Vehicle>());
						}
						List<Vehicle> list = makeVehicleList.get(make);

						Vehicle evehicle = new Vehicle();
						evehicle.vehicleId = vehicle.getString("vehicle_id");
						evehicle.make = vehicle.getString("make");
						evehicle.model = vehicle.getString("model");
						evehicle.model = pattern.matcher(evehicle.model).replaceAll("LEAF");

						list.add(evehicle);
					}

					callback.run();
				} catch (JSONException e) {
					L.e(e);
				}
			}

			@Override
			public void onError(String result) {
				makeVehicleList = null;
				confirm("Error", result, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callbackErrorOK != null)
							callbackErrorOK.run();
					}
				}, new Runnable() {
					@Override
					public void run() {
						if (callbackErrorCancel != null) {
							callbackErrorCancel.run();
						}
					}
				});
			}
		});
	}

	/**
	 * On a load error, OK rebuilds the car screen and so fetches again, because the cache has been
	 * reset; cancel returns to the user form.
	 */
	private void loadVehicleListInRegistration(final Runnable callback) {
		loadVehicleList(callback, new Runnable() {
			@Override
			public void run() {
				initRegistration3CarInfo();
			}
		}, new Runnable() {
			@Override
			public void run() {
				initRegistration2();
			}
		});
	}

	/**
	 * The station controller reads its choices from userInfo on load and writes them back on save;
	 * Next saves and then sends the whole user record.
	 */
	private void initRegistration5() {
		App.track("reg_station_service");
		showContainer(R.layout.registration05, DEFAULT_FADE_DURATION);
		showHeaderBar(getString(R.string.registration05), R.id.tvBack);

		prepare();

		// userInfo 주유소 정보 저장

		final ServiceStationController serviceStationController = new ServiceStationController(userInfo);
		serviceStationController.load();

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_station_service,registration,click,btn_back");
				Util.hideKeyboard(getActivity());
				if (insertMode) {
					// In insert mode choices are saved before going back, so they survive the
					// round trip.
					serviceStationController.save();
					initRegistration3CarInfo();
				} else {
					end();
				}
			}
		});
		findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_station_service,registration,click,btn_next");
				serviceStationController.save();
				Util.hideKeyboard(getActivity());
				updateUserInfo();
			}
		});
	}

	/**
	 * Final sign-up step with a yes/no choice. Yes opens the linked-account flow, and when it
	 * returns the screen closes only if the collaboration flag in App.userOption is set, otherwise
	 * it is rebuilt with the previous choice. No closes at once; with neither checked nothing
	 * happens.
	 */
	private void initRegistration6() {
		App.track("reg_complete");
		// EVgo 크레딧 연동
		if (userInfo.vehicle.make == null) {
			// A missing make falls back to the string resource before the screen is built.
			userInfo.vehicle.make = getString(R.string.Nissan);
		}

		showContainer(R.layout.registration06_evgo, DEFAULT_FADE_DURATION);
		showHeaderBar(getString(R.string.registration06_evgo), null);
		prepare();

		final RadioButton rbEVgoYes = findViewById(R.id.rbEVgoYes);
		final RadioButton rbEVgoNo = findViewById(R.id.rbEVgoNo);
		Util.makeRadioButtonsGroup(new RadioButton[] { rbEVgoYes, rbEVgoNo });

		// Restores the choice from an earlier visit by clicking that button.
		if (preSelectedId != 0) {
			findViewById(preSelectedId).performClick();
		}

		findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.track("reg_complete,registration,click,complete");
				if (rbEVgoYes.isChecked()) {
					preSelectedId = R.id.rbEVgoYes;
					App.evgoAccountController.show(new Runnable() {
						@Override
						public void run() {
							if (App.userOption.evgoCollab) {
								end();
							} else {
								// rollback
								initRegistration6();
							}
						}
					});
				} else if (rbEVgoNo.isChecked()) {
					preSelectedId = R.id.rbEVgoNo;
					end();
				}
			}
		});
	}

	/**
	 * Requires the current, new and confirm fields; the new password must pass the same length,
	 * pattern and match checks as at sign-up.
	 */
	public void initRegistrationChangePassword() {
		showContainer(R.layout.registration02_change_password, DEFAULT_FADE_DURATION);
		showHeaderBar("Change Password", R.id.tvBack);

		prepare();

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideKeyboard(getActivity());
				end();
			}
		});
		findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder warning = new StringBuilder();

				Util.hideKeyboard(getActivity());

				// checks
				int[] nIdsCheck = new int[] { R.id.etCurrentPassword,
						R.id.etPassword, R.id.etPasswordConfirm };
				checkAllFields(nIdsCheck, warning);

				if (((EditText) findViewById(R.id.etPassword)).getText().toString().length() < 8) {
					warning.append(
							"- " + Controller.getString(R.string.warning_newpassword_length) + "\n");
				}
				if (!((EditText) findViewById(R.id.etPassword)).getText().toString().matches(password_pattern)) {
					warning.append(
							"- " + Controller.getString(R.string.warning_newpassword_characters) + "\n");
				}
				checkPassword(warning);

				if (warning.length() > 0) { // object not saved yet
					AppController.alert("User Registration Failure", warning.toString());
					return;
				}

				final String oldPassword = ((TextView) findViewById(R.id.etCurrentPassword)).getText().toString();
				final String newPassword = ((TextView) findViewById(R.id.etPassword)).getText().toString();

				App.webApiClient.asyncRequest(false, new WebApiTask() {
					@Override
					public String doRequest() throws IOException {
						return App.webApiClient.changePassword(oldPassword, newPassword);
					}

					@Override
					public void onSuccess(String result) {
						try {
							// The new password replaces the stored encrypted one only after the
							// server accepts the change.
							saveStringWithEncryption("ENCRYPTED_PASSWORD", newPassword);
							alert("New Password", "You've successfully changed your password.");
						} catch (Exception e) {
							L.e(e);
						}
						// The screen closes even if storing the new password failed.
						end();
					}

					@Override
					public void onError(String result) {
						alert("Error", result);
					}
				});
			}
		});
	}

	/**
	 * passwordOrUserID true sends a password reset, false asks for the user id to be emailed; the
	 * flag also picks the title and the success message.
	 */
	public void initRegistrationForgotPasswordOrUserID(final boolean passwordOrUserID) {
		showContainer(R.layout.registration02_forgot_password, DEFAULT_FADE_DURATION);
		showHeaderBar(passwordOrUserID ? "Reset Password" : "Retrieve User ID", R.id.tvBack);

		prepare();

		setOnKeyHideKeyboard(R.id.etEmail);

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideKeyboard(getActivity());
				App.wizardController.initLogin();
			}
		});

		findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder warning = new StringBuilder();

				Util.hideKeyboard(getActivity());

				// checks
				{
					int[] nIdsCheck = new int[] { R.id.etEmail };
					checkAllFields(nIdsCheck, warning);
				}
				if (!Util.isValidEmail(((EditText) findViewById(R.id.etEmail)).getText())) {// email
					warning.append("- " + Controller.getString(R.string.invalid_email) + "\n");
					findViewById(R.id.etEmail).requestFocus();
				}

				if (warning.length() > 0) { // object not saved yet
					AppController.alert("User Registration Failure", warning.toString());
					return;
				}

				final String email = ((EditText) findViewById(R.id.etEmail)).getText().toString();

				App.webApiClient.asyncRequest(false, new WebApiTask() {
					@Override
					public String doRequest() throws IOException {
						return App.webApiClient.userResetOrRemindID(email, passwordOrUserID);
					}

					@Override
					public void onSuccess(String result) {
						alert(passwordOrUserID ? "Password Reset" : "Retrieved User ID",
								passwordOrUserID ? "An email has been sent to reset your password."
										: "We've sent your User ID information to your registered email.");
						// On success the flow returns to the login screen; on error the form stays
						// open for another try.
						App.wizardController.initLogin();
					}

					@Override
					public void onError(String result) {
						alert("Error", result);
					}
				});
			}
		});
	}

	/**
	 * Sends the whole userInfo record; on success the callback gets a continuation that calls end,
	 * or end runs directly when there is no callback. On error the screen stays open.
	 */
	private void updateUserInfo(final Util.RingRunnable callback) {
		App.webApiClient.asyncRequest(false, new WebApiTask() {
			@Override
			public String doRequest() throws IOException {
				return App.webApiClient.userUpdate(userInfo);
			}

			@Override
			public void onSuccess(String result) {
				L.d("userUpdate=" + result);
				if (callback != null) {
					callback.run(new Runnable() {
						@Override
						public void run() {
							end();
						}
					});
				} else {
					end();
				}
			}

			@Override
			public void onError(String result) {
				alert("Error", result);
			}
		});
	}

	private void updateUserInfo() {
		updateUserInfo(null);
	}

	/**
	 * Closes the header and container, then refreshes the map UI for the login state.
	 */
	private void end() {
		closeHeaderBar();
		closeContainer();
		App.mapController.updateUiRelatedWithLoginState();
	}

	/**
	 * Resets only the collected user data; insertMode and the vehicle cache keep their values.
	 */
	public void clean() {
		userInfo = new UserInfo();
	}

	/**
	 * On a mismatch the confirm field is cleared and focused, so the user retypes only that field.
	 */
	private void checkPassword(StringBuilder warning) {
		// passwords must match
		if (!((EditText) findViewById(R.id.etPassword)).getText().toString()
				.equals(((EditText) findViewById(R.id.etPasswordConfirm)).getText().toString())) {
			warning.append("- " + getString(R.string.password_does_not_match) + "\n");
			((EditText) findViewById(R.id.etPasswordConfirm)).getEditableText().clear();
			findViewById(R.id.etPasswordConfirm).requestFocus();
		}
	}

	/**
	 * Stops at the first empty field and focuses it, adding a single message however many fields
	 * are empty.
	 */
	private void checkAllFields(int[] listIds, StringBuilder warning) {
		boolean is_valid = true;

		for (int id : listIds) {
			if (isEmpty(id)) {
				is_valid = false;
				findViewById(id).requestFocus();
				break;
			}
		}
		if (!is_valid) {
			warning.append("- " + getString(R.string.please_enter_all_fields) + "\n");
		}
	}

	/**
	 * In edit mode the Next button reads "Update"; the null check lets layouts without that button
	 * pass.
	 */
	private void prepare() {
		if (!insertMode) {
			TextView tvNext = findViewById(R.id.tvNext);
			if (tvNext != null) {
				tvNext.setText("Update");
			}
		}
	}

	/**
	 * Only the key-down of Enter is consumed; the key-up and all other keys go on to the default
	 * handling.
	 */
	private void setOnKeyHideKeyboard(int id) {
		findViewById(id).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					Util.hideKeyboard(getActivity());
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Adapter over a fixed array whose item id is its position; each call inflates a new row and
	 * returns its text view with the app fonts applied.
	 */
	private class MyArrayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Object[] items;

		public MyArrayAdapter(Activity context, Object[] items) {
			mInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.spinner_item, null);
			TextView tvt = view.findViewById(R.id.textView1);
			tvt.setText(items[position].toString());
			Util.applyFonts(tvt);
			return tvt;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.spinner_drop_down_item, null);
			CheckedTextView tvt = view.findViewById(R.id.checkedTextView1);
			tvt.setText(items[position].toString());
			Util.applyFonts(tvt);
			return tvt;
		}
	}

}
