/*
 * Checks the WelraViaSpeech plugin against Robolectric's TextToSpeech shadow. It covers Italian
 * speech at rate 150, and rejection of blank text and of a language the engine lacks. It also
 * covers pending speech ended by stop and by pausing the activity, and engine shutdown on destroy.
 */
package com.welravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {
    private final AppHarness app = new AppHarness();

    /** Sends speak and plays the engine's part: it starts and reports itself ready. */
    private JSONObject speak(final String options) throws Exception {
        final String callbackId = app.send("WelraViaSpeech", "speak", options);
        // The pump lets the plugin create its engine, which the shadow then gives as the last
        // instance; onInit is fired by hand because no real engine reports readiness.
        app.pump();
        final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return app.answer(callbackId);
    }

    @Test
    public void speakSaysTextInItalianAtRateOneAndAHalf() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("it-IT"));
        final JSONObject answer = speak("{\"text\":\"Ciao\"}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Ciao", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.forLanguageTag("it-IT"), shadowOf(engine).getCurrentLanguage());
        // The rate is read through reflection from TextToSpeech's private mParams bundle; 150
        // matches the rate of one and a half named in the test.
        final Bundle params = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void speakRejectsBlankTextAndUnavailableLanguage() throws Exception {
        // Blank text is rejected without waiting on the engine, so a plain call is enough; the
        // French case needs the speak helper's onInit, and fr-FR was never added as available.
        final JSONObject blank = app.call("WelraViaSpeech", "speak", "{\"text\":\"  \"}");
        assertEquals("Invalid speech text", AppHarness.error(blank));
        final JSONObject language = speak("{\"text\":\"Bonjour\",\"language\":\"fr-FR\"}");
        assertFalse(language.getBoolean("success"));
        assertEquals("Speech language unavailable",
                AppHarness.error(language));
    }

    @Test
    public void stopPauseAndDestroyEndSpeech() throws Exception {
        // This speak never gets onInit, yet stop must still answer it with success.
        final String pending = app.send("WelraViaSpeech", "speak", "{\"text\":\"Ciao\"}");
        app.pump();
        final JSONObject stop = app.call("WelraViaSpeech", "stop", "{}");
        assertTrue(stop.getBoolean("success"));
        assertTrue(app.answer(pending).getBoolean("success"));

        final String paused = app.send("WelraViaSpeech", "speak", "{\"text\":\"Ciao\"}");
        app.pump();
        // Pausing the activity alone must answer the pending speak.
        app.controller.pause();
        assertTrue(app.answer(paused).getBoolean("success"));
        app.controller.stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
