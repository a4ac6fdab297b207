/*
 * Checks the WelraViaBen plugin end to end through the harness: its availability answer, the
 * description of every model, and the outputs and error messages of run. Each test gets a fresh
 * activity and bridge through its own AppHarness field.
 */
package com.welravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BenPluginTest {
    private final AppHarness app = new AppHarness();

    @Test
    public void isAvailableAnswersVersionAndModelCount() throws Exception {
        final JSONObject data = app.call("WelraViaBen", "isAvailable", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("0.8.8.6", data.getString("version"));
        // commit and the model names come from the plugin's own constants, so only the version
        // string and the count of 16 are fixed here.
        assertEquals(WelraViaBenPlugin.BEN_COMMIT, data.getString("commit"));
        assertEquals(16, data.getInt("modelCount"));
    }

    @Test
    public void listModelsDescribesEveryModelInOrder() throws Exception {
        final JSONArray models = app.call("WelraViaBen", "listModels", "{}")
                .getJSONObject("data").getJSONArray("models");
        assertEquals(16, models.length());
        for (int i = 0; i < models.length(); ++i) {
            final JSONObject model = models.getJSONObject(i);
            assertEquals(WelraViaBenPlugin.MODEL_NAMES[i], model.getString("name"));
            final JSONObject input = model.getJSONArray("inputs").getJSONObject(0);
            assertEquals("x", input.getString("name"));
            // Every model is expected to take one FLOAT input "x" of shape [1,4] and to give one
            // output named "y".
            assertEquals("[1,4]", input.getJSONArray("shape").toString());
            assertEquals("FLOAT", input.getString("type"));
            assertEquals("y", model.getJSONArray("outputs").getJSONObject(0).getString("name"));
        }
    }

    @Test
    public void runAnswersWhatOnnxRuntimeComputed() throws Exception {
        final JSONObject output = app.call("WelraViaBen", "run", "{\"model\":\"lead_nt\","
                + "\"inputs\":{\"x\":{\"data\":[0,1,2,3],\"shape\":[1,4]}}}")
                .getJSONObject("data").getJSONObject("outputs").getJSONObject("y");
        assertEquals("[1,4]", output.getJSONArray("shape").toString());
        // The placeholder models compute softmax(x).
        final double sum = 1 + Math.E + Math.exp(2) + Math.exp(3);
        for (int i = 0; i < 4; ++i) {
            assertEquals(Math.exp(i) / sum, output.getJSONArray("data").getDouble(i), 1e-6);
        }
        // Three rejections: a request with no inputs is called incomplete, while an unknown model
        // and three values given against a four-element shape both get the inference-failed
        // message.
        assertEquals("Richiesta BEN incompleta.",
                AppHarness.error(app.call("WelraViaBen", "run", "{\"model\":\"lead_nt\"}")));
        assertEquals("Inferenza BEN fallita.", AppHarness.error(app.call("WelraViaBen", "run",
                "{\"model\":\"unknown\",\"inputs\":{\"x\":{\"data\":[0],\"shape\":[1,1]}}}")));
        assertEquals("Inferenza BEN fallita.", AppHarness.error(app.call("WelraViaBen", "run",
                "{\"model\":\"lead_nt\",\"inputs\":{\"x\":{\"data\":[0,0,0],\"shape\":[1,4]}}}")));
    }
}
