/*
 * Tests the payment bridge that the page reaches by posting JSON to the TRIQPayment listener. An
 * open request gets an immediate reply and starts PaymentActivity, which runs Checkout; its
 * outcome reaches the page as a second reply. The tests cover option cleanup, malformed values,
 * and other origins, frames or pages, which get no reply. They also cover one open payment across
 * recreation and results that do not match the open request. Checkout reports no payment unless
 * answerPaidForTest(true) is called, so unpaid() resets that flag after each test.
 */
package com.fenvaro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.razorpay.Checkout;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
  /**
   * A request id that the bridge accepts. The five-character id "short" is refused below.
   */
  private static final String ID = "payment-request-0001";
  private ActivityController<MainActivity> controller;

  @Before public void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); }

  @After public void unpaid() { Checkout.answerPaidForTest(false); }

  /**
   * Options the bridge accepts. The notes field and the theme colour are there to check that the
   * bridge drops or replaces them.
   */
  private static JSONObject options() throws Exception {
    return new JSONObject().put("key", "rzp_test_K1").put("order_id", "order_A1").put("amount", 500)
        .put("currency", "INR").put("name", "Chat plan").put("notes", "dropped")
        .put("theme", new JSONObject().put("color", "#000000"));
  }

  private List<String> post(String id, Object options, String origin, boolean mainFrame) throws Exception {
    String request = new JSONObject().put("id", id).put("action", "open").put("options", options).toString();
    // Delivers the message to the listener registered for this WebView under TRIQPayment and
    // returns the replies it sent back synchronously.
    return ShadowWebViewCompat.post(StartTest.web(controller.get()), "TRIQPayment", request, origin, mainFrame);
  }

  private List<String> post(String id, Object options) throws Exception {
    // Defaults to the app's own origin and the main frame, which the bridge requires.
    return post(id, options, MainActivity.ORIGIN, true);
  }

  private IntentForResult started() { return shadowOf(controller.get()).getNextStartedActivityForResult(); }

  /** Runs PaymentActivity for the started request and hands its result back to MainActivity. */
  private void checkout(IntentForResult started) {
    Activity payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
    // Passes PaymentActivity's result code and intent back to MainActivity, as the system would
    // when that activity finishes.
    shadowOf(controller.get()).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
  }

  @Test public void pageOpensTheCheckoutAndGetsItsOutcome() throws Exception {
    List<String> replies = post(ID, options());
    // The first reply is the acknowledgement, sent before any checkout runs.
    assertEquals("{\"id\":\"" + ID + "\",\"status\":\"opened\"}", replies.get(0));
    IntentForResult started = started();
    assertEquals(PaymentBridge.REQUEST, started.requestCode);
    assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
    JSONObject sent = new JSONObject(started.intent.getStringExtra("options"));
    // The options travel as a JSON string extra. notes is removed, and the colour is replaced with
    // #6826c0.
    assertFalse(sent.has("notes"));
    assertEquals("#6826c0", sent.getJSONObject("theme").getString("color"));
    checkout(started);
    // When Checkout reports no payment, the page gets pending rather than error.
    assertEquals("{\"status\":\"pending\",\"id\":\"" + ID + "\"}", replies.get(1));

    Checkout.answerPaidForTest(true);
    replies = post(ID + "b", options());
    checkout(started());
    JSONObject paid = new JSONObject(replies.get(1));
    assertEquals("success", paid.getString("status"));
    assertEquals(ID + "b", paid.getString("id"));
    assertEquals("order_A1", paid.getJSONObject("payment").getString("razorpay_order_id"));
    // A successful result carries the order id from the options plus the payment id and signature
    // that Checkout reported.
    assertTrue(paid.getJSONObject("payment").getString("razorpay_payment_id").startsWith("pay_"));
    assertTrue(paid.getJSONObject("payment").has("razorpay_signature"));
  }

  @Test public void refusedRequestsGetAnErrorOrNoReply() throws Exception {
    // Each of these gets an error reply: an amount given as a string, as 10.5 or as 0; a key or
    // order id in another shape; lowercase currency; and a 241-character name.
    Object[][] refused = { { "amount", "500" }, { "amount", 10.5 }, { "amount", 0 }, { "key", "rzp_K1" },
        { "order_id", "A1" }, { "currency", "inr" }, { "name", "n".repeat(241) } };
    for (Object[] field : refused) {
      List<String> replies = post(ID, options().put((String) field[0], field[1]));
      assertEquals("error", new JSONObject(replies.get(0)).getString("status"));
    }
    // A foreign origin, a subframe and a too-short id get no reply at all.
    assertTrue(post(ID, options(), "https://other.example", true).isEmpty());
    assertTrue(post(ID, options(), MainActivity.ORIGIN, false).isEmpty());
    assertTrue(post("short", options()).isEmpty());
    WebView web = StartTest.web(controller.get());
    web.loadUrl(MainActivity.ORIGIN + "/other.html");
    // Loading another page on the same origin also stops replies.
    assertTrue(post(ID, options()).isEmpty());
    // None of the refused requests started an activity.
    assertNull(started());
  }

  @Test public void onlyOnePaymentIsOpenAcrossRecreation() throws Exception {
    post(ID, options());
    // recreate passes state through onSaveInstanceState into the new PaymentBridge, so the first
    // payment still counts as open.
    controller.recreate();
    List<String> replies = post(ID + "b", options());
    assertTrue(new JSONObject(replies.get(0)).getString("message").startsWith("Another payment window is open"));
  }

  @Test public void outcomesWithoutAPaymentAreDismissed() throws Exception {
    List<String> replies = post(ID, options());
    IntentForResult started = started();
    shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putExtra("request", "another-request-0001").putExtra("result", "{\"status\":\"success\"}"));
    assertEquals("dismissed", new JSONObject(replies.get(1)).getString("status"));

    // Back in a recreated PaymentActivity, whose checkout is not opened again.
    Activity payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).create(new Bundle()).get();
    payment.onBackPressed();
    assertEquals("dismissed", new JSONObject(shadowOf(payment).getResultIntent().getStringExtra("result")).getString("status"));
  }
}
