package com.fenvaro.chat;

import android.content.Context;
import android.content.SharedPreferences;

final class PushSupport {
  /** Push state of this install; "deviceId" is the id that notification tags and push taps carry. */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("chat_push", Context.MODE_PRIVATE);
  }

  /** True for 1 to 128 letters, digits, '_' or '-'. */
  static boolean identifier(String id) {
    return id != null && id.matches("[A-Za-z0-9_-]{1,128}");
  }
}
