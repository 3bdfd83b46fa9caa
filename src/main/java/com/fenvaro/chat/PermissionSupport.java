package com.fenvaro.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

final class PermissionSupport {
  /** The consent the page gave to notifications; false until given. */
  static boolean pushConsent(Context context) {
    return PushSupport.prefs(context).getBoolean("consent", false);
  }

  /** Stores the consent and, when it is given on API 33 and above, asks for POST_NOTIFICATIONS. */
  static void consent(Activity activity, boolean given) {
    PushSupport.prefs(activity).edit().putBoolean("consent", given).apply();
    if (given && Build.VERSION.SDK_INT >= 33) {
      activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
          NotificationSupport.PERMISSION);
    }
  }
}
