package com.welravia.app;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // WebView debugging is turned on only for debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // Plugins must be registered before super.onCreate, which builds the bridge.
    registerPlugin(WelraViaDdsPlugin.class);
    registerPlugin(WelraViaBenPlugin.class);
    registerPlugin(WelraViaSpeechPlugin.class);
    registerPlugin(WelraViaWindowThemePlugin.class);
    registerPlugin(WelraViaMediaPermissionsPlugin.class);
    super.onCreate(savedInstanceState);
    // Opt out of the system font scaling in the WebView.
    WebView webView = getBridge().getWebView();
    webView.getSettings().setTextZoom(100);
    // Fallback background for the WebView's parent.
    View webViewParent = (View) webView.getParent();
    // This colour shows until WelraViaWindowTheme.setTheme repaints it.
    webViewParent.setBackgroundColor(Color.rgb(12, 49, 42));
    // Pad the content below the status bar and display cutout, then report
    // those top insets as consumed to the children.
    ViewCompat.setOnApplyWindowInsetsListener(webViewParent, (insetView, insets) -> {
      Insets safeArea = insets.getInsets(
          WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
      insetView.setPadding(0, safeArea.top, 0, 0);

      WindowInsetsCompat.Builder childInsets = new WindowInsetsCompat.Builder(insets);
      // Only the top edge is cleared. For example, a side cutout in landscape still reaches
      // children as a left or right inset. Navigation bar insets pass through unchanged.
      for (int type : new int[] {
        WindowInsetsCompat.Type.statusBars(), WindowInsetsCompat.Type.displayCutout()
      }) {
        Insets currentInsets = insets.getInsets(type);
        childInsets.setInsets(
            type,
            Insets.of(currentInsets.left, 0, currentInsets.right, currentInsets.bottom));
      }
      return childInsets.build();
    });
    // Forces the listener to run for the current layout instead of waiting for the next inset
    // change.
    ViewCompat.requestApplyInsets(webViewParent);
  }
}
