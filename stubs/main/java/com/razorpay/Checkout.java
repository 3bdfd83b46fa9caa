// Stand-in for the Razorpay checkout SDK (a billing service, not rebuilt here). No checkout is
// shown and nothing is charged: open reports to the activity, which must implement
// PaymentResultWithDataListener, that the payment was not made (a non-zero error code). Only a
// test's own call to answerPaidForTest makes it report a payment for the options' order_id.
package com.razorpay;

import android.app.Activity;

import java.util.UUID;

import org.json.JSONObject;

public class Checkout {
  private static boolean paid;

  public static void answerPaidForTest(boolean answer) { paid = answer; }

  /** The stand-in reaches no server, so the key is not used. */
  public void setKeyID(String key) {}

  public void open(Activity activity, JSONObject options) {
    PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
    String order = options.optString("order_id", null);
    if (!paid) {
      listener.onPaymentError(1, "Payment not completed.", new PaymentData(null, order, null));
      return;
    }
    String payment = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
    listener.onPaymentSuccess(payment,
        new PaymentData(payment, order, UUID.randomUUID().toString().replace("-", "")));
  }
}
