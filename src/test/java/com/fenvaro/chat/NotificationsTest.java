package com.fenvaro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /**
   * A UUID-shaped id. The tests expect notice text to show it as "#" plus its last ten characters,
   * 6614174000.
   */
  private static final String UUID = "123e4567-e89b-12d3-a456-426614174000";
  private ActivityController<MainActivity> controller;
  private MainActivity.Notifications page;
  private NotificationManager manager;

  @Before public void start() {
    // Granting this up front lets allowed() report true once consent is given.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    launch(new Intent());
  }

  private void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Each launch builds a new activity, so the interface object is fetched again from its
    // WebView.
    page = (MainActivity.Notifications) shadowOf(StartTest.web(controller.get())).getJavascriptInterface("TRIQNotifications");
  }

  private String told() {
    // Returns the last script the WebView was asked to run, or null if none was run.
    return shadowOf(StartTest.web(controller.get())).getLastEvaluatedJavascript();
  }

  private StatusBarNotification posted(String id) {
    for (StatusBarNotification notice : manager.getActiveNotifications())
      if (notice.getTag().equals("triq.chat.local." + id)) return notice;
    return null;
  }

  private void signInWithConsent(String user) {
    // The session comes first, so the user is known when consent is given and notices are shown.
    page.session(user);
    page.consent(true);
  }

  @Test public void pageShowsNoticesAndATapOpensItsChat() throws Exception {
    signInWithConsent("u1");
    // Giving consent asks for POST_NOTIFICATIONS using NotificationSupport.PERMISSION as the
    // request code.
    ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
    assertEquals(NotificationSupport.PERMISSION, asked.requestCode);
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
    assertTrue(page.allowed());

    // A title "Hello\n  there" collapses to "Hello there", and tone chime selects the chime
    // channel.
    page.show("{\"id\":\"n1\",\"title\":\"Hello\\n  there\",\"body\":\"See " + UUID + "\",\"tone\":\"chime\",\"conversationId\":\"c1\"}");
    // Because sound is false, this ticket message goes to the silent channel. Its title is rebuilt
    // from the UUID, and its body is replaced with a generic line.
    page.show("{\"id\":\"n2\",\"title\":\"New ticket chat message\",\"body\":\"ticket #" + UUID + " secret\",\"sound\":false}");
    // A repeated id is dropped rather than updated: two notices stay active, and n1 keeps the
    // title "Hello there".
    page.show("{\"id\":\"n1\",\"title\":\"Again\"}");
    assertEquals(2, manager.getActiveNotifications().length);
    Notification first = posted("n1").getNotification();
    assertEquals("triq_chat_chime_v2", first.getChannelId());
    assertEquals("Hello there", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("See #6614174000", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Notification ticket = posted("n2").getNotification();
    assertEquals("triq_chat_silent_v1", ticket.getChannelId());
    assertEquals("Ticket #6614174000", ticket.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("New message. Tap to open chat.", ticket.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // Replays the notice's tap intent through onNewIntent, which must tell the page the ids n1 and
    // c1.
    controller.newIntent(shadowOf(first.contentIntent).getSavedIntent());
    assertEquals("window.triqOpenNotification && window.triqOpenNotification(\"n1\", \"c1\")", told());
  }

  @Test public void noticeIsPostedOnlyForTheSignedInUserWithConsent() throws Exception {
    signInWithConsent("u1");
    // The static show refuses a user other than the one signed in, and refuses an id that contains
    // a space.
    assertFalse(NotificationSupport.show(controller.get(), "u2", new JSONObject().put("id", "n1")));
    assertFalse(NotificationSupport.show(controller.get(), "u1", new JSONObject().put("id", "bad id")));
    // When consent is withdrawn, allowed() turns false and show posts nothing.
    page.consent(false);
    assertFalse(page.allowed());
    page.show("{\"id\":\"n1\"}");
    assertEquals(0, manager.getActiveNotifications().length);

    // A change of user cancels what is shown and forgets the seen ids.
    page.consent(true);
    page.show("{\"id\":\"n1\"}");
    assertEquals(1, manager.getActiveNotifications().length);
    // Switching to u2 cancels u1's notice and empties the seen ids.
    page.session("u2");
    assertEquals(0, manager.getActiveNotifications().length);
    assertTrue(NotificationSupport.seen(controller.get()).isEmpty());
  }

  @Test public void pushTapOpensTheChatOnlyWithThisDevicesId() {
    // commit writes synchronously, so the activity launched next reads d1 as this device's id.
    PushSupport.prefs(RuntimeEnvironment.getApplication()).edit().putString("deviceId", "d1").commit();
    Intent push = new Intent().putExtra("notificationId", "n7").putExtra("userId", "u1").putExtra("conversationId", "c7");
    launch(new Intent(push).putExtra("deviceId", "d1"));
    // A push tap that arrives before any session tells the page nothing yet.
    assertNull(told());
    page.session("u1");
    // Once the session names u1, the user the push carries, the waiting tap reaches the page.
    assertEquals("window.triqOpenNotification && window.triqOpenNotification(\"n7\", \"c7\")", told());

    launch(new Intent());
    page.session("u1");
    // Neither a push for another device (d2) nor a push for another user (u2) tells the page
    // anything.
    controller.newIntent(new Intent(push).putExtra("deviceId", "d2"));
    controller.newIntent(new Intent(push).putExtra("userId", "u2").putExtra("deviceId", "d1"));
    assertNull(told());
  }

  @Test public void noticeTextShortensIdsAndCapsLength() throws Exception {
    // Runs of whitespace collapse to one space, the ends are trimmed, and the UUID shrinks to
    // #6614174000.
    assertEquals("a #6614174000 b", NotificationText.compact(" a\t#" + UUID + "\n\n b ", 64));
    assertEquals("abc", NotificationText.shortId("a-b-c"));
    // With a cap of 3, "ab😀cd" becomes "ab…": the emoji's surrogate pair is not split.
    assertEquals("ab\u2026", NotificationText.compact("ab\uD83D\uDE00cd", 3));
    // "ab😀" is four chars but three code points, so under a cap of 3 it is kept whole. The cap
    // therefore counts code points.
    assertEquals("ab\uD83D\uDE00", NotificationText.compact("ab\uD83D\uDE00", 3));
    // Titles are capped at 64 characters and bodies at 140.
    assertEquals(64, NotificationText.title(new JSONObject().put("title", "t".repeat(80))).length());
    assertEquals(140, NotificationText.body(new JSONObject().put("body", "b".repeat(200))).length());
    // A ticket title without a ticket UUID in the body is kept as it is.
    JSONObject ticket = new JSONObject().put("title", "New ticket chat message").put("body", UUID);
    assertEquals("New ticket chat message", NotificationText.title(ticket));
    assertEquals("TRIQ Chat", NotificationText.title(new JSONObject()));
  }
}
