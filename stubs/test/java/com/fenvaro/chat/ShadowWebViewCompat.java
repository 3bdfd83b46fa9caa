// Stand-in for the WebView provider (a renderer, missing under Robolectric): Robolectric shadows
// of androidx.webkit's WebViewCompat and WebViewFeature. WEB_MESSAGE_LISTENER is supported, and each
// listener that addWebMessageListener adds is kept, so that a test posts a message as the page
// would and reads the replies. FileChooser reads a file chooser's result, as the provider does.
package com.fenvaro.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<List<Object>, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

  @Implementation
  protected static void addWebMessageListener(WebView web, String name, Set<String> origins,
      WebViewCompat.WebMessageListener listener) {
    listeners.put(List.of(web, name), listener);
  }

  /** Posts data to the page's object name from origin, as the page's frame would; returns the replies. */
  static List<String> post(WebView web, String name, String data, String origin, boolean mainFrame) {
    List<String> replies = new ArrayList<>();
    listeners.get(List.of(web, name)).onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin),
        mainFrame, new JavaScriptReplyProxy() {
          @Override public void postMessage(String message) { replies.add(message); }

          @Override public void postMessage(byte[] message) {
            replies.add(new String(message, StandardCharsets.UTF_8));
          }
        });
    return replies;
  }

  @Resetter
  public static void reset() { listeners.clear(); }

  @Implements(WebViewFeature.class)
  public static class Feature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileChooser {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null
          : new Uri[] { data.getData() };
    }
  }
}
