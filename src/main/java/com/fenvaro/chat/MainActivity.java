/*
 * Hosts the chat page in one WebView and connects it to native code: the page's assets are served
 * from a fixed https origin, a JavaScript interface handles notifications, a payment bridge
 * handles checkout, back presses move through page history, and file chooser requests open a
 * picker or the camera. onCreate sets up all of these before loading the start URL, so they exist
 * before the page runs. Results from started activities return through onActivityResult. That
 * method sends payment results to the bridge and file results to the one pending chooser callback.
 * Notification taps arrive as new intents and are passed to the notification support, which the
 * tests show answering the page through openNotification.
 */
package com.fenvaro.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.UUID;

import org.json.JSONObject;

/** The start: one WebView showing the packaged page, with its notification, payment and file bridges. */
public final class MainActivity extends Activity {
  /**
   * This is the default domain of WebViewAssetLoader. Both the start URL and the payment bridge's
   * allowed origin are built from it.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * onActivityResult tells a file chooser result apart from a payment result only by this request
   * code, so it must differ from PaymentBridge.REQUEST.
   */
  static final int FILES = 7320;

  private WebView web;
  private NotificationSupport notifications;
  private PaymentBridge payments;
  /**
   * BackNavigation.register returns this; onDestroy runs it to undo the registration.
   */
  private Runnable unregisterBack;
  /** The page's open file chooser, and the photo the camera writes for it. */
  private ValueCallback<Uri[]> files;
  /**
   * Set each time a chooser opens: a fresh camera URI when capture is on, otherwise null. A
   * successful result then hands the page this URI, because the camera writes to EXTRA_OUTPUT and
   * returns no data.
   */
  private Uri photo;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    setContentView(web);
    PackagedWebContent.configure(web);
    web.getSettings().setJavaScriptEnabled(true);
    // Mapping "/" to the assets root means that, for example, ORIGIN/index.html is read from
    // assets/index.html.
    WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
        .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The loader returns null for URLs it does not match, and WebView then loads those URLs
        // itself.
        return assets.shouldInterceptRequest(request.getUrl());
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one callback can be pending. An earlier one is answered with null first, so the
        // WebView is not left waiting on it.
        if (files != null) files.onReceiveValue(null);
        files = callback;
        // With capture, the camera writes its photo to a new file that CameraFiles serves.
        photo = !params.isCaptureEnabled() ? null
            : Uri.parse("content://com.fenvaro.chat.preview.files/camera-" + UUID.randomUUID() + ".jpg");
        // Both grant flags let the camera app write the photo to this app's content URI. Each
        // branch uses request code FILES.
        startActivityForResult(photo == null ? params.createIntent()
            : new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), FILES);
        // Returning true tells WebView that the app owns the callback and will answer it in
        // onActivityResult.
        return true;
      }
    });
    notifications = new NotificationSupport(this);
    // The page finds this object under the name TRIQNotifications.
    web.addJavascriptInterface(new Notifications(), "TRIQNotifications");
    // The saved state is passed in so that a payment still open before recreation counts as open
    // afterwards.
    payments = new PaymentBridge(this, web, ORIGIN, state);
    unregisterBack = BackNavigation.register(this, this::back);
    web.loadUrl(PackagedWebContent.startUrl(ORIGIN));
  }

  /** Back goes back in the page's history, else leaves the app. */
  private void back() {
    if (web.canGoBack()) web.goBack(); else finish();
  }

  @Override public void onBackPressed() { back(); }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later calls to getIntent see the tapped notification rather than the launch
    // intent.
    setIntent(intent);
    notifications.open(intent);
  }

  /** Tells the page that a notice was opened. */
  void openNotification(String id, String chat) {
    // The && guard runs nothing if the page has not defined the function yet. JSONObject.quote
    // turns each value into an escaped string literal, so id n1 with chat c1 becomes
    // triqOpenNotification("n1", "c1").
    web.evaluateJavascript("window.triqOpenNotification && window.triqOpenNotification("
        + JSONObject.quote(id) + ", " + JSONObject.quote(chat) + ")", null);
  }

  @Override protected void onActivityResult(int request, int code, Intent data) {
    // There is no early return here. A payment result then falls to the next check, which returns
    // because its request code is not FILES.
    if (request == PaymentBridge.REQUEST) payments.result(code, data);
    if (request != FILES || files == null) return;
    // A cancelled result gives null. A camera result gives the photo URI. A picker result gives
    // whatever parseResult reads from the returned intent.
    Uri[] chosen = code != RESULT_OK ? null
        : photo != null ? new Uri[] { photo }
        : WebChromeClient.FileChooserParams.parseResult(code, data);
    files.onReceiveValue(chosen);
    // Cleared so that a later result with FILES cannot answer a callback that was already used.
    files = null;
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    payments.save(out);
  }

  @Override protected void onDestroy() {
    unregisterBack.run();
    super.onDestroy();
  }

  /** The page's TRIQNotifications object. */
  final class Notifications {
    /**
     * JavascriptInterface methods run on a WebView background thread, so calls that change state
     * or open UI are posted to the UI thread.
     */
    @JavascriptInterface public void session(String userId) {
      runOnUiThread(() -> notifications.session(userId));
    }

    @JavascriptInterface public void consent(boolean given) {
      runOnUiThread(() -> PermissionSupport.consent(MainActivity.this, given));
    }

    /**
     * The page reads this value synchronously, so it is answered directly instead of being posted.
     */
    @JavascriptInterface public boolean allowed() { return notifications.allowed(); }

    @JavascriptInterface public void show(String json) { notifications.show(json); }

    @JavascriptInterface public void settings() { runOnUiThread(notifications::settings); }

    @JavascriptInterface public void clear() { NotificationSupport.clearPresented(MainActivity.this); }
  }
}
