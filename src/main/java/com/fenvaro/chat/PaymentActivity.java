/*
 * Runs one Razorpay checkout from the validated options in the intent and returns a JSON status to
 * the caller. finishWith sets the result at most once and echoes the request id so the caller can
 * match it, then finishes.
 */
package com.fenvaro.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

public final class PaymentActivity extends Activity implements PaymentResultWithDataListener {
  private boolean completed;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // A recreated activity does not open checkout a second time.
    if (state != null) return;
    try {
      JSONObject server = new JSONObject(getIntent().getStringExtra("options"));
      JSONObject options = PaymentOptions.validate(server);
      Checkout checkout = new Checkout();
      checkout.setKeyID(options.getString("key"));
      // The key goes only to setKeyID and is taken out of the options passed to open.
      options.remove("key");
      checkout.open(this, options);
    } catch (Exception error) {
      // Any failure, including a missing options extra or a validation error, finishes with an
      // error status and message.
      finishWith("error", null, "Razorpay could not open. Check your connection and payment status.");
    }
  }

  @Override public void onPaymentSuccess(String providerPaymentId, PaymentData data) {
    try {
      finishWith("success", new JSONObject()
          .put("razorpay_payment_id", data.getPaymentId())
          .put("razorpay_order_id", data.getOrderId())
          .put("razorpay_signature", data.getSignature()), null);
    } catch (Exception error) {
      // If the payment fields cannot be put into JSON, the result is pending with no payment data.
      finishWith("pending", null, null);
    }
  }

  @Override public void onPaymentError(int code, String ignored, PaymentData data) {
    // A code of 0 is reported as dismissed, and any other code as pending.
    finishWith(code == 0 ? "dismissed" : "pending", null, null);
  }

  @Override public void onBackPressed() { finishWith("dismissed", null, null); }

  private void finishWith(String status, JSONObject payment, String message) {
    // A second callback, such as back after success, cannot overwrite the first result.
    if (completed) return;
    completed = true;
    try {
      JSONObject result = new JSONObject().put("status", status);
      if (payment != null) result.put("payment", payment);
      if (message != null) result.put("message", message);
      setResult(RESULT_OK, new Intent()
          .putExtra("request", getIntent().getStringExtra("request"))
          .putExtra("result", result.toString()));
    } catch (Exception error) {
      // If the result JSON cannot be built, the caller gets RESULT_CANCELED with no data.
      setResult(RESULT_CANCELED);
    }
    finish();
  }
}
