/*
 * Creates the notification channels when the application process starts.
 */
package com.fenvaro.chat;

import android.app.Application;

public final class ChatApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    NotificationSupport.channels(this);
  }
}
