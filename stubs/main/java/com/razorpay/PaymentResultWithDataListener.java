// Stand-in for the Razorpay checkout SDK (a billing service, not rebuilt here): the listener
// that Checkout.open reports to.
package com.razorpay;

public interface PaymentResultWithDataListener {
  void onPaymentSuccess(String paymentId, PaymentData data);

  void onPaymentError(int code, String description, PaymentData data);
}
