// Stand-in for the Razorpay checkout SDK (a billing service, not rebuilt here): what a payment
// reports.
package com.razorpay;

public class PaymentData {
  private final String paymentId;
  private final String orderId;
  private final String signature;

  PaymentData(String paymentId, String orderId, String signature) {
    this.paymentId = paymentId;
    this.orderId = orderId;
    this.signature = signature;
  }

  public String getPaymentId() { return paymentId; }

  public String getOrderId() { return orderId; }

  public String getSignature() { return signature; }
}
