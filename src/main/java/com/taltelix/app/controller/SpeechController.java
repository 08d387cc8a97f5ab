/*
 * Turns speech recognition results into actions. The manager's listener swaps the mic icon to
 * match the recognition state and forwards results to onSpeechRecognized. That method first tries
 * to read a SOC number for a waiting one-shot listener, then matches spoken words to visible
 * buttons. When no mic icon is on screen, it finally types the first result into a visible search
 * box and searches. start() mutes the stream before listening, and stop() destroys the manager and
 * restores the mute setting.
 */
package com.taltelix.app.controller;

import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.listener.SocDetectedListener;
import com.taltelix.speech.SpeechRecognitionManager;
import com.taltelix.util.DeviceUtils;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechController extends AppController {

    /**
     * Matches only a result made entirely of digits, e.g. "80" but not "80 percent".
     */
    Pattern socPattern = Pattern.compile("\\A(\\d+)\\z");

    private SocDetectedListener onSocDetectedListener;

    private SpeechRecognitionManager speechRecognitionManager;

    public SpeechController() {
        speechRecognitionManager = new SpeechRecognitionManager(getActivity());
        speechRecognitionManager.setOnSpeechRecognizedListener(new SpeechRecognitionManager.OnSpeechRecognizedListener() {

            @Override
            public void onStateChanged(SpeechRecognitionManager manager,
                    SpeechRecognitionManager.State state) {

                ImageView ivMic = findViewById(R.id.ivMic);

                if (ivMic == null) return;

                switch (state) {
                // Waiting shows the idle icon; every other state shows the active one.
                case Waiting:
                    ivMic.setImageResource(R.drawable.mic);
                    break;
                default:
                    ivMic.setImageResource(R.drawable.mic_on);
                    break;
                }
            }

            @Override
            public void onSpeechRecognized(SpeechRecognitionManager manager,
                    ArrayList<String> results) {

                SpeechController.this.onSpeechRecognized(results);
            }
        });
    }

    public void onSpeechRecognized(List<String> results) {

        if (pref.getBoolean(getString(R.string.key_show_voice_recognition_results), false)) {
            toast(TextUtils.join("\n", results.toArray(new String[results.size()])));
        }

        L.d("SpeechRecognitionManager#" + TextUtils.join(",", results.toArray(new String[results.size()])));

        if (results.size() == 0) return;

        // While a SOC listener waits, a spoken number is taken as SOC before any command is tried.
        if (detectSoc(results)) return;

        // Results are tried in order, and the first click that happens ends the handling. For
        // "yes" or "ok" a Yes button is preferred over OK; for "close" the station cancel button
        // is preferred over the footer's left button.
        for (String result : results) {
            result = result.toLowerCase();

            if (result.equals("yes") || result.equals("ok")) {
                if (Util.performClickIfVisible(getActivity(), R.id.tvYes)) return;
                if (Util.performClickIfVisible(getActivity(), R.id.tvOK)) return;
            }

            if (result.equals("no")) {
                if (Util.performClickIfVisible(getActivity(), R.id.tvNo)) return;
            }

            if (result.equals("close")) {
                if (Util.performClickIfVisible(getActivity(), R.id.tvStationInfoCancel)) return;
                if (Util.performClickIfVisible(getActivity(), R.id.tvFooterLeftButton)) return;
            }

            if (result.equals("navigation")) {
                if (Util.performClickIfVisible(getActivity(), R.id.tvStationInfoNav)) return;
            }
        }

        // When the mic icon is present, unmatched speech is dropped instead of going to search.
        if (findViewById(R.id.ivMic) != null) return;

        EditText editText = findViewById(R.id.etSearch);
        if (editText != null && Util.isVisible(editText)) {
            editText.setText(results.get(0));
            if (App.searchBoxController == null) {
                Crashlytics.log("App.searchBoxController is null.");
                return;
            }
            App.searchBoxController.search();
        }
    }

    public void start() {

        if (!SpeechRecognizer.isRecognitionAvailable(getActivity())) {
            L.e("SpeechController.start SpeechRecognizer is not Available.");
            return;
        }

        DeviceUtils.setStreamVolumeMute(getActivity());

        speechRecognitionManager.start();
    }

    public void stop() {
        speechRecognitionManager.destroy();

        DeviceUtils.restoreMuteSetting(getActivity());
    }

    public boolean isRunning() {
        return speechRecognitionManager.isRunning();
    }

    private boolean detectSoc(List<String> results) {

        if (onSocDetectedListener == null) return false;

        int soc = -1;
        // The first all-digit result is used. If none matches, soc stays -1 and goes through the
        // range check like any other value.
        for (String result : results) {
            result = result.toLowerCase();
            Matcher matcher = socPattern.matcher(result);

            if (matcher.find()) {

                soc = AppUtil.parseInt(matcher.group(1));
                break;
            }
        }

        if (AppUtil.inValidSOCRange(soc)) {
            onSocDetectedListener.onDetected(soc);
            // Cleared after one accepted value, so later numbers go to command handling.
            onSocDetectedListener = null;
            return true;
        } else {
            L.e("Out of range SOC: " + soc);
            return false;
        }
    }

    public void setOnSocDetectedListener(SocDetectedListener listener) {
        this.onSocDetectedListener = listener;
    }
}
