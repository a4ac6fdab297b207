/*
 * Speaks text through Android TextToSpeech for the web layer, keeping at most one pending call.
 * Plugin methods post their work to the main looper, and the engine callbacks re-post there, so
 * activeCall, activeId, ready and the engine are handled on one thread. The engine is created
 * lazily on the first speak. Utterance callbacks settle a call only when their id matches
 * activeId. A new speak, stop, pause or destroy resolves the interrupted call instead of rejecting
 * it.
 */
package com.welravia.app;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.UUID;

@CapacitorPlugin(name = "WelraViaSpeech")
public final class WelraViaSpeechPlugin extends Plugin {
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech speech;
    private PluginCall activeCall;
    /**
     * Id of the current utterance; callbacks carrying any other id are ignored, which filters late
     * events from stopped utterances.
     */
    private String activeId;
    private boolean ready;
    private boolean destroyed;

    @PluginMethod
    public void speak(final PluginCall call) {
        main.post(() -> {
            // The previous request is stopped and resolved before this one is validated, so even a
            // rejected speak interrupts current speech.
            stopCurrent();
            final String text = call.getString("text", "");
            if (destroyed || text.trim().isEmpty()
                    || text.length() > TextToSpeech.getMaxSpeechInputLength()) {
                call.reject("Invalid speech text");
                return;
            }
            activeCall = call;
            activeId = UUID.randomUUID().toString();
            // While the engine is still initializing, a newer speak only replaces activeCall, and
            // the init callback speaks whichever request is current then.
            if (speech == null) {
                speech = new TextToSpeech(getContext(), status -> main.post(() -> {
                    if (destroyed) return;
                    ready = status == TextToSpeech.SUCCESS;
                    // On init failure the engine is discarded so the next speak builds a new one.
                    if (!ready) {
                        failCurrent("Speech engine unavailable");
                        if (speech != null) speech.shutdown();
                        speech = null;
                        return;
                    }
                    speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String utteranceId) {}
                        @Override public void onDone(String utteranceId) {
                            finish(utteranceId, false);
                        }
                        @Override public void onError(String utteranceId) {
                            finish(utteranceId, true);
                        }
                        @Override public void onStop(String utteranceId, boolean interrupted) {
                            finish(utteranceId, false);
                        }
                    });
                    speakCurrent();
                }));
            } else if (ready) {
                speakCurrent();
            }
        });
    }

    /**
     * Uses it-IT when no language tag is given and speaks at 1.5 times normal rate; QUEUE_FLUSH
     * drops anything still queued in the engine.
     */
    private void speakCurrent() {
        final PluginCall current = activeCall;
        if (current == null || !ready || speech == null) return;
        final int languageResult = speech.setLanguage(Locale
                .forLanguageTag(current.getString("language", "it-IT")));
        if (languageResult == TextToSpeech.LANG_MISSING_DATA
                || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            failCurrent("Speech language unavailable");
            return;
        }
        speech.setSpeechRate(1.5f);
        final int result = speech.speak(
                current.getString("text", ""),
                TextToSpeech.QUEUE_FLUSH,
                null,
                activeId
        );
        if (result == TextToSpeech.ERROR) failCurrent("Unable to speak");
    }

    /**
     * Utterance callbacks arrive off the main thread, so settling is re-posted; an onStop for a
     * request already resolved by stopCurrent finds activeId cleared and does nothing.
     */
    private void finish(final String utteranceId, final boolean failed) {
        main.post(() -> {
            if (activeId == null || !activeId.equals(utteranceId)) return;
            if (failed) {
                failCurrent("Unable to speak");
                return;
            }
            final PluginCall completed = activeCall;
            activeCall = null;
            activeId = null;
            if (completed != null) completed.resolve();
        });
    }

    private void failCurrent(final String message) {
        final PluginCall pending = activeCall;
        activeCall = null;
        activeId = null;
        if (pending != null) pending.reject(message);
    }

    /**
     * Clears the fields before settling so no later callback can settle the same call twice; the
     * interrupted call counts as resolved.
     */
    private void stopCurrent() {
        final PluginCall pending = activeCall;
        activeCall = null;
        activeId = null;
        if (speech != null) speech.stop();
        if (pending != null) pending.resolve();
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        main.post(() -> {
            stopCurrent();
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        stopCurrent();
    }

    @Override
    protected void handleOnDestroy() {
        // Set first so a still-pending engine init returns early and any later speak rejects.
        destroyed = true;
        stopCurrent();
        if (speech != null) speech.shutdown();
        speech = null;
        ready = false;
    }
}
