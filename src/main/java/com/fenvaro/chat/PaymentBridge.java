/*
 * Connects the web page to PaymentActivity through a TRIQPayment web message listener limited to
 * the app origin. A valid open request from the start page is validated, stored with its reply
 * proxy as the single pending request and launched for a result. result later posts the activity's
 * outcome back through that proxy. save keeps the pending id across recreation but not the proxy,
 * so the outcome is then dropped. Until result clears the id, later open requests get an error.
 */
package com.fenvaro.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

final class PaymentBridge {
  static final int REQUEST = 7310;

  private final Activity activity;
  private final WebView web;
  private final String origin;
  /**
   * Id of the payment in flight, or null when none.
   */
  private String pending;
  private JavaScriptReplyProxy reply;

  PaymentBridge(Activity activity, WebView web, String origin, Bundle state) {
    this.activity = activity;
    this.web = web;
    this.origin = origin;
    pending = state == null ? null : state.getString("triq.payment.request");
    // Without listener support no handler is installed, so the page gets no replies.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(web, "TRIQPayment", Collections.singleton(origin),
        (view, message, source, fromMainFrame, replyProxy) -> {
          // Accept only main-frame messages from the app origin while the start page is shown.
          if (!fromMainFrame || !origin.equals(source.toString()) || !trustedPage()) return;
          String payload = message.getData();
          // Missing payloads and payloads longer than 8192 characters are dropped without a reply.
          if (payload == null || payload.length() > 8192) return;
          String id = null;
          try {
            JSONObject request = new JSONObject(payload);
            id = request.optString("id");
            // The id must be 16 to 80 letters, digits or hyphens and the action must be open;
            // otherwise there is no reply.
            if (!id.matches("[a-zA-Z0-9-]{16,80}") || !"open".equals(request.optString("action"))) return;
            if (pending != null) {
              send(replyProxy, id, "error", "Another payment window is open. Return to it before continuing.");
              return;
            }
            JSONObject options = PaymentOptions.validate(request.getJSONObject("options"));
            // Claimed before launching, so the catch can release the slot if the launch fails.
            pending = id;
            reply = replyProxy;
            activity.startActivityForResult(new Intent(activity, PaymentActivity.class)
                .putExtra("request", id).putExtra("options", options.toString()), REQUEST);
            // opened only confirms the launch; the outcome arrives later through result.
            send(replyProxy, id, "opened", null);
          } catch (Exception error) {
            // The slot is released only when this request had already claimed it, that is when the
            // launch itself failed. A validation error never claimed it.
            if (id != null && id.equals(pending)) { pending = null; reply = null; }
            if (id != null) send(replyProxy, id, "error", "Razorpay could not open. Check the payment status before trying again.");
          }
        });
  }

  /** True while the WebView shows the start page of the app origin. */
  boolean trustedPage() {
    try {
      // Compares scheme plus authority with origin and allows only the / or /index.html path. The
      // query is not checked, so the start URL with its chat-build parameter passes.
      Uri current = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
      return origin.equals(current.getScheme() + "://" + current.getAuthority())
        && ("/".equals(current.getPath()) || "/index.html".equals(current.getPath()));
    } catch (Exception error) { return false; }
  }

  void save(Bundle out) {
    if (pending != null) out.putString("triq.payment.request", pending);
  }

  /**
   * Clears pending and reply first, so each launch gets at most one reply. A missing data intent
   * or a mismatched request extra becomes dismissed. Nothing is posted once the page has left the
   * start page.
   */
  void result(int code, Intent data) {
    String id = pending;
    JavaScriptReplyProxy proxy = reply;
    pending = null; reply = null;
    if (id == null || proxy == null || !trustedPage()) return;
    try {
      JSONObject result = data != null && id.equals(data.getStringExtra("request"))
          ? new JSONObject(data.getStringExtra("result"))
          : new JSONObject().put("status", "dismissed");
      result.put("id", id);
      proxy.postMessage(result.toString());
    } catch (Exception error) {
      // A result that is not valid JSON is reported as dismissed.
      send(proxy, id, "dismissed", null);
    }
  }

  /**
   * Errors while building or posting the message are swallowed.
   */
  private static void send(JavaScriptReplyProxy proxy, String id, String status, String message) {
    try {
      JSONObject result = new JSONObject().put("id", id).put("status", status);
      if (message != null) result.put("message", message);
      proxy.postMessage(result.toString());
    } catch (Exception ignored) {}
  }
}
