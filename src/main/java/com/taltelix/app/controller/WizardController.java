/*
 * Drives the app's startup wizard and its sign-in and battery-charge (SOC) entry screens, each
 * shown in a shared container. Startup runs splash, then terms agreement, then start guide, then
 * automatic login, then the map, each step handing the next a Runnable to run when it finishes.
 * login talks to the web API and, when asked, starts the post-login setup: SOC polling,
 * reservation notices, discount rates and the FCM token. SOC entry goes to voice or manual input
 * depending on microphone permission and the speech setting, and every path ends in
 * finallySocInput, which closes the container and fires SOC_INPUT_END.
 */
package com.taltelix.app.controller;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.MainActivity;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.listener.SocDetectedListener;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.plus.MyFirebaseMessagingService;
import com.taltelix.util.Consts;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.taltelix.util.customview.ArcView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.Date;

/**
 * Wizardコントローラ．
 * 初回起動からの一連の流れを制御する．
 */
public class WizardController extends AppController {
    private static final String ALREADY_SHOWN_TUTORIAL = "ALREADY_SHOWN_TUTORIAL";

    /**
     * Bar colours indexed by AppUtil.getSocLevel in initInputSocConfirm, in the order red, yellow,
     * blue, no, black; that method must return 0 to 4 or the lookup throws.
     */
    private String[] socColors = {
        getString(R.color.soc_bar_red),
        getString(R.color.soc_bar_yellow),
        getString(R.color.soc_bar_blue),
        getString(R.color.soc_bar_no),
        getString(R.color.soc_bar_black),
    };

    /**
     * コントローラの初期化．
     */
    public void init() {
        // The wizard root is made visible before anything is drawn into its container, and the
        // splash then takes over the startup flow.
        findViewById(R.id.lRootWizard).setVisibility(View.VISIBLE);

        prepareLoading();
        initSplash();
    }

    /**
     * ログイン画面を表示する．
     */
    public void initLogin() {
        // Every track call in this class uses a comma-separated event label, here just the screen
        // name.
        App.track("login");

        closeHeaderBar();

        showContainer(R.layout.login, DEFAULT_FADE_DURATION);

        final View tvForgotPassword = findViewById(R.id.tvForgotPassword);
        Util.setUnderline((TextView) tvForgotPassword);
        final View tvForgotUserID = findViewById(R.id.tvForgotUserID);
        Util.setUnderline((TextView) tvForgotUserID);
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.track("login,login,click,btn_forgot_password");
                App.registrationController.initRegistrationForgotPasswordOrUserID(true);
            }
        });
        tvForgotUserID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.track("login,login,click,btn_forgot_user_id");
                App.registrationController.initRegistrationForgotPasswordOrUserID(false);
            }
        });
        View tvBack = findViewById(R.id.tvBack);
        Util.setUnderline((TextView) tvBack);

        // These two fields are read by the login button, the IME GO action and the clear buttons
        // set up below.
        final EditText etUserId = findViewById(R.id.etUserId);
        final EditText etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.tvLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("login,login,click,btn_login");
                // Only the user ID is required here; an empty password is sent to the server as
                // is.
                if (isEmpty(R.id.etUserId)) {
                    alert("Log-in Failure", getString(R.string.please_input_user_id));
                    return;
                }
                String userId = etUserId.getText().toString();
                String password = etPassword.getText().toString();
                Util.hideKeyboard(getActivity());
                // No error callback and withInit true: on failure login shows the error alert
                // itself and leaves this screen open.
                login(userId, password, new Runnable() {
                    @Override
                    public void run() {
                        App.mapController.updateUiRelatedWithLoginState();
                        close();
                    }
                }, null, true);
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Pressing GO on the password keyboard runs the same path as the login button, so
                // the empty check applies there too.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Util.hideKeyboard(getActivity());
                    findViewById(R.id.tvLogin).performClick();
                }
                // Returning true for every action consumes it, so the keyboard's default handling
                // never runs for this field.
                return true;
            }
        });

        Util.setClearEditTextButton(etUserId, findViewById(R.id.tvClearUserId), new Util.OnChangeTextListener() {
            @Override
            public void OnChangeText(String text) {
                // The "forgot user ID" link stays visible only while the field is empty; typing
                // anything hides it.
                tvForgotUserID.setVisibility((text.length() == 0) ? View.VISIBLE : View.GONE);
            }
        });
        Util.setClearEditTextButton(etPassword, findViewById(R.id.tvClearPassword), new Util.OnChangeTextListener() {
            @Override
            public void OnChangeText(String text) {
                tvForgotPassword.setVisibility((text.length() == 0) ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.tvGetStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.track("login,login,click,btn_get_started");
                App.registrationController.initRegistration();
            }
        });
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * ログイン画面を終了する．
     */
    public void close() {
        // Closes both the header bar and the shared container, the same pair that initLogin
        // opened.
        closeHeaderBar();
        closeContainer();
    }

    /**
     * スプラッシュ画面を表示する．
     */
    public void initSplash() {
        // The splash fades in over 2000 ms, and the wizard timer below waits 4000 ms before it
        // moves on.
        showContainer(R.layout.splash, 2000);
        ((TextView) findViewById(R.id.tvVersion)).setText("Version. " + getVersionName());

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean online = (netInfo != null && netInfo.isConnectedOrConnecting());
        // When offline the method returns before the timer is posted, so the wizard never moves
        // past the splash in this call.
        if (!online) {
            alert("", getString(R.string.msg_error_network));
            return;
        }

        Util.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Last step: try the stored credentials, then open the map whether login
                // succeeded, failed or was skipped.
                final Runnable runnableLogin = new Runnable() {
                    @Override
                    public void run() {
                        tryAutoLogin(new Runnable() {
                            @Override
                            public void run() {
                                initMap();
                            }
                        }, true);
                    }
                };
                final Runnable afterPrivacy = new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty flag means the start guide was already seen, so it is
                        // skipped; otherwise the guide runs first and calls runnableLogin when
                        // done.
                        if (!loadConfig(R.string.flag_privacy_start_guide, "").equals("")) {
                            runnableLogin.run();
                        } else {
                            App.startGuideController.start(runnableLogin);
                        }
                    }
                };

                // The terms screen comes before everything else until the agreed flag is saved;
                // afterPrivacy is passed on so the flow goes on once the user agrees.
                if (!loadConfig(R.string.flag_privacy_policy_agreed, "").equals("")) {
                    afterPrivacy.run();
                } else {
                    App.registrationController.initRegistrationTerms(afterPrivacy, true);
                }
            }
        }, 4000);
    }

    /**
     * 自動ログインを試みる．
     * @param onFinish ログイン後の新しい処理
     * @param withInit ログイン後の初期化処理を行うか否か
     */
    public void tryAutoLogin(final Runnable onFinish, final boolean withInit) {
        // With no stored user ID there is nothing to log in with, so the caller's flow goes on at
        // once, logged out.
        if (!getPrivateSharedPreferences(getActivity()).contains("ENCRYPTED_USER_ID")) {
            onFinish.run();
            return;
        }
        try {
            final String userId = loadStringWithDecryption("ENCRYPTED_USER_ID");
            final String password = loadStringWithDecryption("ENCRYPTED_PASSWORD");
            // onFinish runs after a refused or failed login too, so the flow goes on logged out.
            login(userId, password, new Runnable() {
                @Override
                public void run() {
                    onFinish.run();
                }
            }, onFinish, withInit);
        } catch (Exception e) {
            // A decryption failure shows its message but still runs onFinish, so startup reaches
            // the map anyway.
            L.e(e);
            alert("Error", e.getMessage());
            onFinish.run();
        }
    }

    /**
     * 音声認識の可否をチェックする．
     * @param available 音声認識を表示して良い場合の処理
     * @param otherwise 音声認識を表示してはいけない場合の処理
     */
    private void checkVoiceRecognition(final Runnable available, final Runnable otherwise) {
        Util.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO,
            new Util.OnRequestPermissionsResultListener() {
                @Override
                public void onResult(boolean granted) {
                    // Voice input is offered only if all three hold: microphone permission
                    // granted, a recognizer on the device, and a speech setting above zero.
                    if (granted && SpeechRecognizer.isRecognitionAvailable(getActivity())) {
                        if (AppController.getSpeechSetting() > 0) {
                            available.run();
                            return;
                        }
                    }
                    otherwise.run();
                }
            }
        );
    }

    /**
     * SOC値の入力を行う．
     */
    public void initInputSoc() {
        // Entry point for SOC input: voice screen if checkVoiceRecognition allows it, else the
        // manual keypad.
        checkVoiceRecognition(new Runnable() {
            @Override
            public void run() {
                App.track("soc_input");
                initInputSocByVoice();
            }
        }, new Runnable() {
            @Override
            public void run() {
                initInputSocManually();
            }
        });
    }

    private void initInputSocByVoice(boolean withoutSlide) {
        App.track("soc_input,soc,voice,voice_input");
        // withoutSlide is true when coming back from the manual screen, which has already played
        // its own slide-out, so only a fade is used here.
        if (withoutSlide) {
            showContainer(R.layout.soc_input1_by_voice, DEFAULT_FADE_DURATION);
        } else {
            showContainer(R.layout.soc_input1_by_voice, DEFAULT_FADE_DURATION, null, loadAnimation(R.anim.slide_down_show));
        }
        findViewById(R.id.tvInputManually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("soc_input,soc,click,btn_manual");
                L.d("tvInputManually.onClick");
                stopVoiceRecognitionIfNeeded();
                initInputSocManually();
            }
        });
        // Cancelling from the voice screen ends SOC input without calling App.setSoc or sending
        // anything.
        findViewById(R.id.tvNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("soc_manual,soc,click,btn_cancel");
                stopVoiceRecognitionIfNeeded();
                finallySocInput();
            }
        });
        App.speechController.setOnSocDetectedListener(new SocDetectedListener() {
            @Override
            public void onDetected(final int soc) {
                // Recognition can report after the container has been closed; in that case the
                // result is dropped.
                View v = findViewById(R.id.lContainer);
                if (v == null) {
                    return;
                }
                // The listener is cleared only after the fade, inside
                // stopVoiceRecognitionIfNeeded, and then the confirm screen opens with fromVoice
                // true so that No returns here.
                Util.fadeOut(v, DEFAULT_FADE_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        stopVoiceRecognitionIfNeeded();
                        initInputSocConfirm(soc, true);
                    }
                });
            }
        });

        // With SPEECH_ALWAYS the speech controller is neither started here nor stopped in
        // stopVoiceRecognitionIfNeeded; only the listener is swapped.
        if (getSpeechSetting() != Consts.SPEECH_ALWAYS) {
            App.speechController.start();
        }
    }

    private void stopVoiceRecognitionIfNeeded() {
        if (getSpeechSetting() != Consts.SPEECH_ALWAYS) {
            App.speechController.stop();
        }
        // The listener is cleared in every case, so later detections cannot open a confirm screen
        // after this one is gone.
        App.speechController.setOnSocDetectedListener(null);
    }

    /**
     * SOC値を手動で入力する．
     */
    public void initInputSocManually() {
        App.track("soc_manual");
        // Cleared before the manual screen shows, so a voice result still in flight cannot replace
        // it.
        App.speechController.setOnSocDetectedListener(null);

        showContainer(R.layout.soc_input2_manually, DEFAULT_FADE_DURATION, null, loadAnimation(R.anim.slide_right_show));

        final EditText etSoc = findViewById(R.id.etSoc);
        etSoc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // DONE on the keyboard runs the same validation as the OK button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Util.hideKeyboard(getActivity());
                    findViewById(R.id.tvOK).performClick();
                }
                return true;
            }
        });
        etSoc.requestFocus();
        Util.showKeyboard(getActivity());
        findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("soc_manual,soc,click,btn_ok");
                String input = etSoc.getText().toString();
                final EditText etSocInput = findViewById(R.id.etSoc);

                final int socFinal;
                // Empty or non-numeric text, or a number too large for int, fails here; the field
                // keeps its text and the keyboard reopens.
                try {
                    socFinal = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    L.e(e);
                    alert("Error", "Invalid input value");
                    Util.showKeyboard(getActivity());
                    etSocInput.requestFocus();
                    return;
                }
                // Out-of-range numbers, unlike parse failures, also clear the field before focus
                // returns.
                if (!AppUtil.inValidSOCRange(socFinal)) {
                    alert("SOC Data Error", "SOC value should be 0 to 100.");
                    etSocInput.getEditableText().clear();

                    Util.showKeyboard(getActivity());
                    etSocInput.requestFocus();
                    return;
                }
                etSocInput.clearFocus();
                Util.hideKeyboard(getActivity());
                // Manual entries skip the confirm screen and are saved as soon as the fade ends.
                Util.fadeOut(findViewById(R.id.lContainer), DEFAULT_FADE_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        finishSocInput(socFinal);
                    }
                });
            }
        });
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("soc_manual,soc,click,btn_cancel");
                // Back rechecks voice each time, since permission or the setting may have changed;
                // if voice is not allowed, SOC input ends without a value.
                checkVoiceRecognition(new Runnable() {
                    @Override
                    public void run() {
                        View container = findViewById(R.id.lContainer);
                        // The running slide-in is cleared first so the slide-out starts from the
                        // container's resting position.
                        container.clearAnimation();
                        Util.startAnimations(container, AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_hide), new Runnable() {
                            @Override
                            public void run() {
                                initInputSocByVoice(true);
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finallySocInput();
                    }
                });
            }
        });
    }

    private void initInputSocByVoice() {
        initInputSocByVoice(false);
    }

    /**
     * SOC値の入力の確認を行う．
     * @param soc SOC値
     * @param fromVoice 遷移元が音声入力か否か
     */
    private void initInputSocConfirm(final int soc, final boolean fromVoice) {
        // The percentage text is set at once, while the arc is filled 300 ms later on the current
        // thread's looper.
        showContainer(R.layout.soc_input3_confirm, DEFAULT_FADE_DURATION);
        ((TextView) findViewById(R.id.tvSocConfirm)).setText(soc + " %");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArcView arcView = findViewById(R.id.lSocConfirm);
                // Example: soc 80 sets the arc to 80 using socColors at index getSocLevel(80).
                arcView.setPercentage(soc, socColors[AppUtil.getSocLevel(soc)]);
            }
        }, 300);
        findViewById(R.id.tvYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The root background turns black before the container closes; finishSocInput then
                // saves, sends and ends input.
                findViewById(R.id.lRoot).setBackgroundColor(getColor(android.R.color.black));
                finishSocInput(soc);
            }
        });
        findViewById(R.id.tvNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.fadeOut(findViewById(R.id.lContainer), DEFAULT_FADE_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        // No goes back to whichever entry screen produced the value, so the user
                        // can enter it again the same way.
                        if (fromVoice) {
                            initInputSocByVoice();
                        } else {
                            initInputSocManually();
                        }
                    }
                });
            }
        });
    }

    /**
     * SOC値の入力を終了する．
     * @param soc SOC値
     */
    private void finishSocInput(int soc) {
        // The value is stored in App first because sendSoc reads it back through App.getSoc rather
        // than taking it as an argument.
        App.setSoc(soc);
        sendSoc();
        finallySocInput();
    }

    private void finallySocInput() {
        // Every SOC path ends here, both saved and cancelled ones, so SOC_INPUT_END fires once per
        // closed input screen.
        closeContainer(DEFAULT_FADE_DURATION, null, loadAnimation(R.anim.slide_down_hide));
        Event.trigger(getString(R.string.SOC_INPUT_END));
    }

    /**
     * SOC値を送信する．
     */
    private void sendSoc() {
        App.webApiClient.asyncRequest(false, new WebApiTask() {
            @Override
            public String doRequest() throws IOException {
                //座標が0の場合は空欄として送信する
                long time = System.currentTimeMillis() / 1000L;
                // Any coordinate still 0 after the checks below, such as when mapController or
                // carPosition is null, is sent blank.
                double lat = 0, lon = 0;
                double alt = 0;
                if (App.mapController != null) {
                    if (App.mapController.carPosition != null) {
                        lat = App.mapController.carPosition.latitude;
                        lon = App.mapController.carPosition.longitude;

                        // The position is stored with the SOC only when a car position exists.
                        App.setSocPosition(lat, lon);
                    }
                    if (App.mapController.lastLocationReference != null) {
                        alt = App.mapController.lastLocationReference.getAltitude();
                    }
                }
                // Two CRLF-separated lines, header then one row; example: time 1234, lat 35.5, lon
                // 139.7, alt 0, SOC 80 gives
                // "time,latitude,longitude,alt,SOC\r\n1234.000000,35.5,139.7,,80". A SOC of -1
                // gives an empty last field.
                String csv = String.format("%s" + "\r\n" + "%d.000000,%s,%s,%s,%s",
                        "time,latitude,longitude,alt,SOC",
                        time,
                        (lat == 0) ? "" : lat, (lon == 0) ? "" : lon, (alt == 0) ? "" : alt,
                        (App.getSoc() != -1) ? String.valueOf(App.getSoc()) : "");
                L.d("CSV(SOC)=" + csv);
                return App.webApiClient.userStoreDevice(csv);
            }

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String result) {
                // Upload failures are only logged; nothing is retried and the user sees nothing.
                L.e(result);
            }
        });
    }

    /**
     * 地図画面に移行する．
     */
    public void initMap() {
        // Stops any voice input left running by the wizard and drops its listener before the
        // wizard is torn down.
        stopVoiceRecognitionIfNeeded();

        closeContainer();

        Util.hideKeyboard(getActivity());

        View lCover = findViewById(R.id.lCover);
        lCover.setVisibility(View.VISIBLE);
        // The cover is shown, then faded out over 1000 ms, so the map is revealed gradually behind
        // it.
        Util.fadeOut(lCover, 1000);

        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            App.mMapFragment = SupportMapFragment.newInstance();
            ft.replace(R.id.lMap, App.mMapFragment);
            // State loss is allowed so the map can be attached even after the activity has saved
            // its state.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // If the transaction still throws, the method returns here, so getMapAsync is not
            // called and the search box is left unchanged.
            Crashlytics.logException(e);
            return;
        }
        // mapController gets the GoogleMap callback once the newly created fragment's map is
        // ready.
        App.mMapFragment.getMapAsync(App.mapController);

        // The search box and its click guard are shown or hidden together, depending on Google
        // Play services.
        if (MainActivity.googlePlayServicesAvailable) {
            findViewById(R.id.lSearchBoxClickGuard).setVisibility(View.VISIBLE);
            findViewById(R.id.lSearchBox).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.lSearchBoxClickGuard).setVisibility(View.GONE);
            findViewById(R.id.lSearchBox).setVisibility(View.GONE);
        }
    }

    /**
     * ログインする．
     * @param userId ユーザ名
     * @param password パスワード
     * @param onSuccess ログイン成功後の処理
     * @param onError the flow to go on with after a failed login, or null
     * @param withInit ログイン後の初期化処理を行うか否か
     */
    public void login(final String userId, final String password, final Runnable onSuccess, final Runnable onError, final boolean withInit) {
        // Network work runs in doRequest; the callbacks below handle the result, and whichever one
        // runs decides how the caller's flow goes on.
        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws IOException {
                return App.webApiClient.authLogin(userId, password);
            }

            @Override
            public void onSuccess(String result) {
                // The credentials that just worked are saved encrypted for tryAutoLogin; a save
                // failure shows an alert but login still completes.
                try {
                    saveStringWithEncryption("ENCRYPTED_USER_ID", userId);
                    saveStringWithEncryption("ENCRYPTED_PASSWORD", password);
                } catch (Exception e) {
                    L.e(e);
                    alert("Error", e.getMessage());
                }
                // The caller's onSuccess runs only after the user options have loaded, so code
                // after login can rely on them.
                getUserOption(new Runnable() {
                    @Override
                    public void run() {
                        if (withInit) {
                            // SOC情報（最新のもの）を取得する
                            OnLatestSOCListener latestSocListener = new OnLatestSOCListener() {
                                @Override
                                public void onSuccess(int soc, double timestamp) {
                                    // A zero timestamp is ignored so no SOC is set. The cast
                                    // applies before the multiply, so seconds are truncated:
                                    // 1234.9 becomes 1234000 ms.
                                    if (timestamp != 0) {
                                        App.setSoc(soc, new Date((long)timestamp * 1000));
                                    }
                                }
                            };
                            // One immediate fetch, then startGetLatestSOC with the same listener,
                            // so both results update App's SOC the same way.
                            getLatestSOC(latestSocListener);
                            startGetLatestSOC(latestSocListener);

                            // 予約通知を設定する
                            ReservationInfo.setNotificationByInformation(getActivity());
                            // 割引率を取得する
                            App.discountRateRepository.fetch();
                        }
                        onSuccess.run();
                    }
                });

                // The token check is started beside getUserOption and does not wait for it or for
                // onSuccess.
                if (withInit) {
                    // FCM トークンを必要に応じて更新する
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    // A failed token request is logged and dropped; login itself
                                    // is not affected.
                                    if (!task.isSuccessful()) {
                                        L.w("getInstanceId failed", task.getException());
                                        return;
                                    }

                                    // Get new Instance ID token
                                    String newToken = task.getResult().getToken();
                                    // MyFirebaseMessagingService.updateTokenIfNeeded gets the
                                    // token and the activity and decides whether anything must
                                    // change.
                                    MyFirebaseMessagingService.updateTokenIfNeeded(getActivity(), newToken);
                                }
                            });
                }
            }

            @Override
            public void onError(String result) {
                // onError runs before any alert; with withInit false nothing else is done here, so
                // the caller handles the failure alone.
                if (onError != null) onError.run();
                if (!withInit) return;

                // The failure text is compared with the network error string; any other message is
                // shown as an authentication failure.
                if (result.equals(getString(R.string.msg_error_network))) {
                    alert("Error", getString(R.string.msg_error_network));
                } else {
                    alert("Error", getString(R.string.auth_failed));
                }
                // Only when credentials are stored: the login fields are cleared and the login
                // view is shown, each view checked for null because another screen may be showing.
                // The stored credentials themselves are left in place.
                if (pref.contains("ENCRYPTED_USER_ID")) {
                    final EditText etUserIdInput = findViewById(R.id.etUserId);
                    if (etUserIdInput != null) {
                        etUserIdInput.getEditableText().clear();
                    } else {
                        Crashlytics.log("etUserId is null.");
                    }

                    final EditText etPasswordInput = findViewById(R.id.etPassword);
                    if (etPasswordInput != null) {
                        etPasswordInput.getEditableText().clear();
                    } else {
                        Crashlytics.log("etPassword is null.");
                    }

                    View view = findViewById(R.id.loginViewContainer);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        Crashlytics.log("loginViewContainer is null.");
                    }
                }
            }
        });
    }

    /**
     * ログアウトする．
     * @param onSuccess ログアウト後の処理
     */
    public void logout(Runnable onSuccess) {
        // The API result is ignored; the request only needs to finish without error for the logout
        // to take effect.
        App.webApiClient.asyncRequest(false, new WebApiTask() {
            @Override
            public String doRequest() throws IOException {
                App.webApiClient.authLogout();
                return null;
            }

            @Override
            public void onSuccess(String result) {
                // The caller's flow runs first, then the navigation drawer is disabled.
                onSuccess.run();
                App.navigationDrawerController.setEnable(false);
            }

            // On failure neither onSuccess runs nor the drawer is disabled, so the app stays in
            // its logged-in state.
            @Override
            public void onError(String result) {
            }
        });
    }
}
