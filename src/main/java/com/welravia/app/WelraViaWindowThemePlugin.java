/*
 * Recolours the window chrome when the web layer asks: the WebView's parent background, the status
 * bar and the navigation bar all take one colour, and light picks dark or light system bar icons.
 * The colour is checked on the calling thread, the views change on the UI thread, and the call
 * resolves only after that.
 */
package com.welravia.app;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WelraViaWindowTheme")
public final class WelraViaWindowThemePlugin extends Plugin {
    @PluginMethod
    public void setTheme(final PluginCall call) {
        final String color = call.getString("color", "");
        // Accepts only #RRGGBB, e.g. #1A2B3C; short or alpha forms are rejected, so parseColor
        // always gets an opaque colour it can parse.
        if (!color.matches("#[0-9a-fA-F]{6}")) {
            call.reject("Invalid theme color");
            return;
        }
        final int parsed = Color.parseColor(color);
        final boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        getActivity().runOnUiThread(() -> {
            final Window window = getActivity().getWindow();
            final View content = getBridge().getWebView();
            if (content.getParent() instanceof View) {
                ((View) content.getParent()).setBackgroundColor(parsed);
            }
            window.setStatusBarColor(parsed);
            window.setNavigationBarColor(parsed);
            final WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(window, content);
            controller.setAppearanceLightStatusBars(light);
            controller.setAppearanceLightNavigationBars(light);
            call.resolve();
        });
    }
}
