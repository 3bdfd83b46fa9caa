/*
 * Tests startup. The application creates one sound channel per tone plus a silent channel.
 * MainActivity loads the packaged start page and serves it through its WebViewClient, and it
 * clears the WebView cache only once per version code. Back moves through page history before
 * finishing.
 */
package com.fenvaro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  static WebView web(MainActivity activity) {
    // setContentView placed the WebView as the only child of the content frame.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void startCreatesTheChannelsAndServesThePackagedPage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof ChatApplication);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    for (String tone : new String[] { "message", "chime", "soft" }) {
      NotificationChannel channel = manager.getNotificationChannel("triq_chat_" + tone + "_v2");
      // Each tone channel plays a raw resource; an identifier of 0 would mean the sound file is
      // missing from the package.
      assertEquals("android.resource://com.fenvaro.chat.preview/raw/triq_" + tone, channel.getSound().toString());
      assertTrue(app.getResources().getIdentifier("triq_" + tone, "raw", app.getPackageName()) != 0);
    }
    // The silent channel has no sound at all.
    assertNull(manager.getNotificationChannel("triq_chat_silent_v1").getSound());

    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowWebView shadow = shadowOf(web(first.get()));
    // The start URL is index.html under the origin, with a build query parameter.
    String start = "https://appassets.androidplatform.net/index.html?chat-build=10007";
    assertEquals(start, shadow.getLastLoadedUrl());
    assertTrue(shadow.wasClearCacheCalled());
    // WebResourceRequest is an interface, so a proxy answers getUrl with the start URL and returns
    // null for every other method.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { WebResourceRequest.class },
        (proxy, method, arguments) -> "getUrl".equals(method.getName()) ? Uri.parse(start) : null);
    WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(web(first.get()), request);
    assertEquals("text/html", page.getMimeType());
    // The intercepted response is the packaged index.html, read from the app's assets.
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>TRIQ Chat</title>"));
    // destroy runs onDestroy, which unregisters the back callback before the second launch.
    first.destroy();

    // The cache was cleared for this version code already.
    assertFalse(shadowOf(web(Robolectric.buildActivity(MainActivity.class).setup().get())).wasClearCacheCalled());
  }

  @Test public void backGoesBackInThePageHistoryElseLeaves() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = web(activity);
    // The page moved on once: one step back in its history.
    shadowOf(web).pushEntryToHistory(web.getUrl());
    shadowOf(web).pushEntryToHistory(web.getUrl() + "#chat");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    // With no history left, the next back press finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
