/*
 * Sets the WebView to bypass the HTTP cache, clears the cache once per version code and adds the
 * version code to the start URL, so a new build loads fresh packaged pages.
 */
package com.fenvaro.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class PackagedWebContent {
  static void configure(WebView web) {
    web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    SharedPreferences prefs = web.getContext().getSharedPreferences("packaged_ui", Context.MODE_PRIVATE);
    // Also true on first run, when no version is stored and the default is -1.
    if (prefs.getInt("asset_version", -1) != BuildConfig.VERSION_CODE) {
      web.clearCache(true);
      prefs.edit().putInt("asset_version", BuildConfig.VERSION_CODE).apply();
    }
  }

  static String startUrl(String origin) {
    return origin + "/index.html?chat-build=" + BuildConfig.VERSION_CODE;
  }
}
