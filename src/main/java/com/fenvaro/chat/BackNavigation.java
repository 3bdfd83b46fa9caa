/*
 * Registers a back-press handler with the activity's back-invocation dispatcher on API 33 and
 * above and returns a Runnable that unregisters it. Below API 33 nothing is registered and the
 * Runnable does nothing.
 */
package com.fenvaro.chat;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class BackNavigation {
  static Runnable register(Activity activity, Runnable back) {
    if (Build.VERSION.SDK_INT < 33) return () -> {};
    return Api33.register(activity, back);
  }

  /**
   * Reached only after the version check in register, so the API 33 dispatcher calls run only on
   * devices that have them.
   */
  private static final class Api33 {
    static Runnable register(Activity activity, Runnable back) {
      OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
      OnBackInvokedCallback callback = back::run;
      dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
    }
  }
}
