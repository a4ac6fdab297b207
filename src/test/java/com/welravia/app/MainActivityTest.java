/*
 * Checks what MainActivity sets up at start: the five plugins registered on the bridge, a text
 * zoom of 100, the WebView's parent painted rgb(12, 49, 42), and status-bar insets turned into top
 * padding on that parent.
 */
package com.welravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersPluginsAndPadsContentBelowStatusBar() {
        final AppHarness app = new AppHarness();
        for (final String name : new String[] {
            "WelraViaDds", "WelraViaBen", "WelraViaSpeech",
            "WelraViaWindowTheme", "WelraViaMediaPermissions"
        }) {
            assertNotNull(name, app.bridge.getPlugin(name));
        }
        assertEquals(100, app.webView.getSettings().getTextZoom());
        final View parent = (View) app.webView.getParent();
        assertEquals(Color.rgb(12, 49, 42), ((ColorDrawable) parent.getBackground()).getColor());

        // Records the insets that reach the WebView, so the test can see what the parent passes on
        // to it.
        final AtomicReference<WindowInsetsCompat> childInsets = new AtomicReference<>();
        ViewCompat.setOnApplyWindowInsetsListener(app.webView, (view, insets) -> {
            childInsets.set(insets);
            return insets;
        });
        final WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .build();
        // A status bar 63 pixels high is dispatched to the parent, which takes all 63 as top
        // padding; the WebView then sees a status-bar top of 0, so the content is not padded
        // twice.
        ViewCompat.dispatchApplyWindowInsets(parent, insets);
        assertEquals(63, parent.getPaddingTop());
        assertEquals(0, childInsets.get().getInsets(WindowInsetsCompat.Type.statusBars()).top);
    }
}
