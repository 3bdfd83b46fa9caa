/*
 * Posts server notifications for the signed-in user through per-tone channels, showing each
 * notification id at most once for the stored user. A private preferences file holds the current
 * user and a JSON list of up to 400 seen ids, which identity, remember and show change under the
 * static LOCK. show checks the user, permission and seen state, posts a notification tagged with
 * the device id and then records the id. consumeIntent reads a push or tap intent, strips its
 * extras and returns the id and chat to open. Switching users through identity clears the seen
 * list and cancels the app's notifications.
 */
package com.fenvaro.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows each server notification once, tagged by device id and notification id. */
final class NotificationSupport {
  static final int PERMISSION = 35;

  private final MainActivity activity;
  /**
   * Channel id used for the off tone.
   */
  static final String QUIET = "triq_chat_silent_v1";

  NotificationSupport(MainActivity activity) {
    this.activity = activity;
    channels(activity);
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("chat_notifications", Context.MODE_PRIVATE);
  }

  /**
   * Maps a tone to its channel id: off gives QUIET, and any other tone t gives triq_chat_t_v2, so
   * chime becomes triq_chat_chime_v2.
   */
  static String channel(String tone) { return "off".equals(tone) ? QUIET : "triq_chat_" + tone + "_v2"; }

  /**
   * Creates one high-importance channel per tone. The off channel has no sound and no vibration;
   * the others play the raw resource named triq_ plus the tone. Runs at application start and
   * again in each constructor.
   */
  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (String tone : new String[] { "message", "chime", "soft", "off" }) {
      boolean off = "off".equals(tone);
      NotificationChannel channel = new NotificationChannel(
          channel(tone), off ? "Silent TRIQ updates" : "TRIQ " + tone + " alerts",
          NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Message and service notifications");
      channel.setShowBadge(true);
      channel.enableVibration(!off);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      channel.setSound(off ? null : Uri.parse("android.resource://" + context.getPackageName()
              + "/raw/triq_" + tone),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      manager.createNotificationChannel(channel);
    }
  }

  /**
   * Posting needs all three: stored push consent, notifications enabled for the app, and on API 33
   * and above the POST_NOTIFICATIONS runtime grant.
   */
  static boolean allowed(Context context) {
    return PermissionSupport.pushConsent(context)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
  }

  boolean allowed() { return allowed(activity); }

  /**
   * A different user id, including a change to empty, stores the new user, drops the seen list and
   * cancels every notification the app shows. The same user leaves everything in place.
   */
  static void identity(Context context, String userId) {
    synchronized (LOCK) {
      if (!userId.equals(prefs(context).getString("user", ""))) {
        // commit writes before returning, so a show that follows already compares against the new
        // user.
        prefs(context).edit().putString("user", userId).remove("seen").commit();
        context.getSystemService(NotificationManager.class).cancelAll();
      }
    }
  }

  /**
   * identity runs first so that consumeIntent, reached through open, checks the launching intent
   * against the new user; signed-out sessions open nothing.
   */
  void session(String userId) {
    identity(activity, userId);
    syncSystemNotifications(activity);
    if (!userId.isEmpty()) open(activity.getIntent());
  }

  /**
   * Guards the seen list and the user switch. Java monitors are reentrant, so wasShown and
   * clearPresented can call syncSystemNotifications and remember while already holding it.
   */
  static final Object LOCK = new Object();

  /**
   * Returns the seen ids in stored order, oldest first. A missing or unparsable value gives an
   * empty set.
   */
  static LinkedHashSet<String> seen(Context context) {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    try {
      JSONArray array = new JSONArray(prefs(context).getString("seen", "[]"));
      for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
    } catch (JSONException ignored) {}
    return ids;
  }

  static void remember(Context context, String id) {
    synchronized (LOCK) {
      LinkedHashSet<String> seen = seen(context);
      seen.add(id);
      while (seen.size() > 400) seen.remove(seen.iterator().next());
      prefs(context).edit().putString("seen", new JSONArray(seen).toString()).commit();
    }
  }

  /**
   * Builds triq.chat. plus the device id, a dot and the id, with local when no device id is
   * stored. For example, device d1 and id n7 give triq.chat.d1.n7. syncSystemNotifications parses
   * ids back out of this form.
   */
  static String tag(Context context, String id) {
    return "triq.chat." + PushSupport.prefs(context).getString("deviceId", "local") + "." + id;
  }

  /**
   * Notifications tagged for the current device have their valid ids added to the seen list, so
   * they are not posted twice. Tags for another device are cancelled unless they start with
   * triq.chat.local. With no device id stored, nothing is recorded and every non-local tagged
   * notification is cancelled.
   */
  static void syncSystemNotifications(Context context) {
    synchronized (LOCK) {
      String deviceId = PushSupport.prefs(context).getString("deviceId", "");
      String prefix = "triq.chat." + deviceId + ".";
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        String tag = active.getTag();
        if (tag == null || !tag.startsWith("triq.chat.")) continue;
        if (!deviceId.isEmpty() && tag.startsWith(prefix)) {
          String id = tag.substring(prefix.length());
          // Record notifications already on screen as seen.
          if (PushSupport.identifier(id) && !seen(context).contains(id)) remember(context, id);
        } else if (!tag.startsWith("triq.chat.local.")) {
          // Drop notifications tagged for another device.
          manager.cancel(tag, active.getId());
        }
      }
    }
  }

  /**
   * Syncing first makes a notification already on screen count as shown, even if its id is missing
   * from the stored list.
   */
  static boolean wasShown(Context context, String id) {
    synchronized (LOCK) { syncSystemNotifications(context); return seen(context).contains(id); }
  }

  static void clearPresented(Context context) {
    synchronized (LOCK) {
      // The sync records on-screen ids as seen before cancelAll removes them, so show later
      // refuses those same ids.
      syncSystemNotifications(context);
      context.getSystemService(NotificationManager.class).cancelAll();
    }
  }

  /**
   * Returns false without posting when the user is empty or differs from the stored one, when
   * posting is not allowed, or when the id fails PushSupport.identifier or was already shown.
   */
  static boolean show(Context context, String userId, JSONObject data) {
    synchronized (LOCK) {
      if (userId.isEmpty() || !userId.equals(prefs(context).getString("user", "")) || !allowed(context)) return false;
      String id = data.optString("id");
      if (!PushSupport.identifier(id) || wasShown(context, id)) return false;
      // sound set to false forces the silent channel, and an unknown tone such as loud falls back
      // to message.
      String tone = data.optBoolean("sound", true) ? data.optString("tone", "message") : "off";
      if (!Arrays.asList("message", "chime", "soft", "off").contains(tone)) tone = "message";
      String chat = data.optString("conversationId", "");
      // Tapping reopens MainActivity with the notice id, user and chat.
      Intent open = new Intent(context, MainActivity.class)
          .setAction("triq.chat.notification." + id)
          .putExtra("noticeId", id)
          .putExtra("noticeUser", userId)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (PushSupport.identifier(chat)) open.putExtra("noticeChat", chat);
      // The per-id action makes each pending intent distinct. FLAG_UPDATE_CURRENT replaces the
      // extras when the same id is posted again.
      PendingIntent tap = PendingIntent.getActivity(context, id.hashCode(), open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      int icon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
      // Shown on the lock screen in place of the private content.
      Notification placeholder = new Notification.Builder(context, channel(tone))
          .setSmallIcon(icon).setContentTitle("TRIQ Chat")
          .setContentText("You have a new update.").build();
      String body = NotificationText.body(data);
      Notification notification = new Notification.Builder(context, channel(tone))
          .setSmallIcon(icon).setContentTitle(NotificationText.title(data))
          .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
          .setColor(0xFF7C3AED).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(placeholder)
          .setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(tap)
          .setCategory(Notification.CATEGORY_MESSAGE).build();
      // Notification id 0 is shared by all of them, so the tag alone tells them apart, and a
      // repost of an id replaces the earlier one. remember then makes wasShown true for this id.
      context.getSystemService(NotificationManager.class).notify(tag(context, id), 0, notification);
      remember(context, id);
      return true;
    }
  }

  /**
   * Posts for whichever user is stored; malformed JSON is ignored.
   */
  void show(String json) {
    try { show(activity, prefs(activity).getString("user", ""), new JSONObject(json)); }
    catch (JSONException ignored) {}
  }

  /**
   * Handles two intent shapes: push intents with notificationId, userId, conversationId and
   * deviceId, and the tap intents built by show with noticeId, noticeUser and noticeChat. Extras
   * are removed before the checks, so a rejected intent is not handled again either. Push intents
   * must name the stored device id. Both kinds need the stored user and a valid id, which is then
   * marked seen. The result holds the id and the chat, or an empty chat when it is invalid.
   */
  static JSONObject consumeIntent(Context context, Intent intent) {
    SharedPreferences prefs = prefs(context);
    String current = prefs.getString("user", "");
    // With no intent or no signed-in user, nothing is consumed and the extras stay on the intent.
    if (intent == null || current.isEmpty()) return null;

    String id;
    String user;
    String chat;
    if (intent.hasExtra("notificationId")) {
      id = intent.getStringExtra("notificationId");
      user = intent.getStringExtra("userId");
      chat = intent.getStringExtra("conversationId");
      String device = intent.getStringExtra("deviceId");
      // Clear the extras so the same intent is not handled again.
      for (String name : new String[] { "notificationId", "userId", "conversationId", "deviceId" }) intent.removeExtra(name);
      if (device == null || !device.equals(PushSupport.prefs(context).getString("deviceId", ""))) return null;
    } else {
      id = intent.getStringExtra("noticeId");
      user = intent.getStringExtra("noticeUser");
      chat = intent.getStringExtra("noticeChat");
      for (String name : new String[] { "noticeId", "noticeUser", "noticeChat" }) intent.removeExtra(name);
    }
    if (!current.equals(user) || !PushSupport.identifier(id)) return null;
    remember(context, id);
    try {
      return new JSONObject().put("id", id).put("chat", PushSupport.identifier(chat) ? chat : "");
    } catch (JSONException ignored) {
      return null;
    }
  }

  void open(Intent intent) {
    JSONObject opened = consumeIntent(activity, intent);
    // Opens the notification only when consumeIntent accepted the intent.
    if (opened != null) activity.openNotification(opened.optString("id"), opened.optString("chat"));
  }

  void settings() {
    activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
  }
}
