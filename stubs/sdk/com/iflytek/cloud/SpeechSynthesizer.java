// Stand-in for iFlytek MSC's SpeechSynthesizer (text-to-speech engine; the vendor's Msc.jar with native code is not served): no audio; keeps the texts it is asked to speak and reports an utterance's progress on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeechSynthesizer {
    /** Code of startSpeaking for an empty text (the real engine's ERROR_EMPTY_UTTERANCE). */
    private static final int ERROR_EMPTY_UTTERANCE = 20009;
    /** Code of startSpeaking after destroy (the real engine's ERROR_ENGINE_INIT_FAIL). */
    private static final int ERROR_ENGINE_INIT_FAIL = 21003;

    private static final List<String> spoken = Collections.synchronizedList(new ArrayList<String>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private boolean destroyed;

    private SpeechSynthesizer() {
    }

    /** Creates the engine and reports a successful start (code 0) to the listener on the main thread. */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    /** Keeps the text and plays it through: begin, buffer and speak progress to 100, completion. Returns 0 when started. */
    public int startSpeaking(final String text, final SynthesizerListener listener) {
        if (destroyed) {
            return ERROR_ENGINE_INIT_FAIL;
        }
        if (text == null || text.length() == 0) {
            return ERROR_EMPTY_UTTERANCE;
        }
        stopSpeaking();
        spoken.add(text);
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (listener == null) {
                    return;
                }
                listener.onSpeakBegin();
                listener.onBufferProgress(100, 0, text.length(), null);
                listener.onSpeakProgress(100, 0, text.length());
                listener.onCompleted(null);
            }
        };
        mainHandler.post(pending);
        return 0;
    }

    /** Drops an utterance that has not been played yet. */
    public void stopSpeaking() {
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
            pending = null;
        }
    }

    public boolean destroy() {
        stopSpeaking();
        destroyed = true;
        return true;
    }

    /** For tests: every text given to startSpeaking, oldest first. */
    public static List<String> getSpokenTexts() {
        synchronized (spoken) {
            return new ArrayList<>(spoken);
        }
    }
}
