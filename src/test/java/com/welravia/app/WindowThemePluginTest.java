/*
 * Checks the WelraViaWindowTheme plugin. A six-digit colour paints the WebView's parent, and
 * light: true asks for light status and navigation bars. A three-digit colour is rejected and
 * leaves the start colour rgb(12, 49, 42) in place.
 */
package com.welravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowThemePluginTest {
    private final AppHarness app = new AppHarness();

    private int parentColor() {
        return ((ColorDrawable) ((View) app.webView.getParent()).getBackground()).getColor();
    }

    @Test
    public void setThemePaintsParentAndAsksForLightBars() throws Exception {
        final JSONObject answer = app.call(
                "WelraViaWindowTheme", "setTheme", "{\"color\":\"#112233\",\"light\":true}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(Color.rgb(0x11, 0x22, 0x33), parentColor());
        // A fresh controller over the same window reads back the bar appearance the plugin set,
        // because that state lives on the window rather than on the plugin's own controller.
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                app.activity.getWindow(), app.webView);
        assertTrue(controller.isAppearanceLightStatusBars());
        assertTrue(controller.isAppearanceLightNavigationBars());
    }

    @Test
    public void setThemeRejectsShortColourAndPaintsNothing() throws Exception {
        final JSONObject answer =
                app.call("WelraViaWindowTheme", "setTheme", "{\"color\":\"#abc\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Invalid theme color", AppHarness.error(answer));
        assertEquals(Color.rgb(12, 49, 42), parentColor());
    }
}
