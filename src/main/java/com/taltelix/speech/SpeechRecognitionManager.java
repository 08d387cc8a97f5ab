package com.taltelix.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.taltelix.app.R;
import com.taltelix.util.L;

import java.util.ArrayList;

/**
 * Keeps a SpeechRecognizer listening from start() until destroy(): after each result or error it
 * starts listening again, so voice commands are heard at any time. Must be used on the main thread.
 */
public class SpeechRecognitionManager implements RecognitionListener {

    /**
     * Waiting: not listening. Listening: ready for speech. Recognizing: speech ended, waiting for
     * the results.
     */
    public enum State {
        Waiting, Listening, Recognizing
    }

    public interface OnSpeechRecognizedListener {
        void onStateChanged(SpeechRecognitionManager manager, State state);

        void onSpeechRecognized(SpeechRecognitionManager manager, ArrayList<String> results);
    }

    /**
     * Pause before listening again after an error, so a failing recognizer is not restarted in a
     * tight loop.
     */
    private static final long RESTART_DELAY_AFTER_ERROR_MS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer speechRecognizer;
    private OnSpeechRecognizedListener listener;
    private State state = State.Waiting;
    private boolean running = false;

    private final Runnable listenAgain = new Runnable() {
        @Override
        public void run() {
            listen();
        }
    };

    public SpeechRecognitionManager(Context context) {
        this.context = context;
    }

    public void setOnSpeechRecognizedListener(OnSpeechRecognizedListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (running) return;
        running = true;
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognizer.setRecognitionListener(this);
        listen();
    }

    /**
     * Stops listening and releases the recognizer. Safe to call when not running; start() may be
     * called again afterwards.
     */
    public void destroy() {
        running = false;
        handler.removeCallbacks(listenAgain);
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        setState(State.Waiting);
    }

    public boolean isRunning() {
        return running;
    }

    private void listen() {
        if (!running) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, context.getString(R.string.speech_recognition_language));
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        speechRecognizer.startListening(intent);
    }

    private void setState(State newState) {
        if (state == newState) return;
        state = newState;
        if (listener != null) listener.onStateChanged(this, state);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        setState(State.Listening);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        setState(State.Recognizing);
    }

    /**
     * Permission errors stop recognition for good; any other error (no match, timeout, busy...)
     * is followed by listening again.
     */
    @Override
    public void onError(int error) {
        L.d("SpeechRecognitionManager#onError " + error);
        if (!running) return;
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            destroy();
            return;
        }
        speechRecognizer.cancel();
        handler.removeCallbacks(listenAgain);
        handler.postDelayed(listenAgain, RESTART_DELAY_AFTER_ERROR_MS);
    }

    /**
     * The listener may call destroy(); listening starts again only if it did not.
     */
    @Override
    public void onResults(Bundle results) {
        if (!running) return;
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null) list = new ArrayList<String>();
        if (listener != null) listener.onSpeechRecognized(this, list);
        if (running) {
            handler.removeCallbacks(listenAgain);
            handler.post(listenAgain);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
