/*
 * Checks a checkout request and rebuilds it from an allowlist. Key, order id, currency and amount
 * are required and pattern-checked. Name, description and prefill fields are copied only within
 * length limits, and a fixed theme is added. Any failure throws, and both callers treat that as a
 * failed open.
 */
package com.fenvaro.chat;

import org.json.JSONObject;

final class PaymentOptions {
  static JSONObject validate(JSONObject input) throws Exception {
    String key = input.getString("key");
    String order = input.getString("order_id");
    String currency = input.getString("currency");
    Object rawAmount = input.get("amount");
    // A numeric string such as "500" is rejected; the amount must be a JSON number.
    if (!(rawAmount instanceof Number)) throw new IllegalArgumentException("amount");
    Number amountValue = (Number) rawAmount;
    long amount = amountValue.longValue();
    // The double comparison rejects fractions: 499.5 truncates to 499, and 499.5 != 499 fails,
    // while 499 and 499.0 pass.
    if (!key.matches("rzp_(test|live)_[A-Za-z0-9]+")
        || !order.matches("order_[A-Za-z0-9_-]+")
        || !currency.matches("[A-Z]{3}")
        || amount <= 0 || amount > 9_007_199_254_740_991L || amountValue.doubleValue() != amount) {
      throw new IllegalArgumentException("checkout");
    }

    JSONObject options = new JSONObject()
        .put("key", key)
        .put("order_id", order)
        .put("amount", amount)
        .put("currency", currency);
    for (String name : new String[] { "name", "description" })
      if (input.has(name)) options.put(name, limited(input.getString(name), 240));
    JSONObject prefill = input.optJSONObject("prefill");
    if (prefill != null) {
      JSONObject clean = new JSONObject();
      for (String name : new String[] { "name", "email", "contact" })
        if (prefill.has(name)) clean.put(name, limited(prefill.getString(name), 254));
      // A prefill object with none of the three fields is kept as an empty object.
      options.put("prefill", clean);
    }
    // Fixed theme colour; any theme sent by the page is ignored.
    options.put("theme", new JSONObject().put("color", "#6826c0"));
    return options;
  }

  private static String limited(String value, int maximum) {
    if (value.length() > maximum) throw new IllegalArgumentException("length");
    return value;
  }
}
