/*
 * Tests the file chooser path in MainActivity. With capture on, the camera starts with a fresh
 * content URI; bytes written there reach the page, and the provider serves them back with their
 * name and size. With capture off, a picker starts and its result URI reaches the page. The camera
 * file provider must refuse any URI outside its own camera files, and a cancelled camera hands the
 * page null.
 */
package com.fenvaro.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
  private MainActivity activity;
  private Uri[][] chosen;

  /**
   * setup() runs the activity through create and resume, so onCreate has already built the WebView
   * and its clients.
   */
  @Before public void start() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

  /** Opens the page's file chooser as the WebView would, and returns the activity it starts. */
  private IntentForResult choose(boolean capture) {
    // A one-element array gives the lambda a slot to write into; the lambda reads the field, so
    // each choose call uses the new array.
    chosen = new Uri[1][];
    ValueCallback<Uri[]> callback = value -> chosen[0] = value;
    WebView web = StartTest.web(activity);
    // Calls the chrome client directly, the way WebView would when the page opens a file input.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      // createIntent supplies the picker intent that MainActivity starts when capture is off.
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    });
    // Returns the intent and request code that MainActivity passed to startActivityForResult.
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test public void cameraPhotoReachesThePage() throws Exception {
    IntentForResult camera = choose(true);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    assertEquals(MainActivity.FILES, camera.requestCode);
    Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The pattern allows exactly 36 characters after "camera-", the length of a random UUID
    // string: 32 hex digits plus 4 hyphens.
    assertTrue(photo.toString().matches("content://com\\.fenvaro\\.chat\\.preview\\.files/camera-[0-9a-f-]{36}\\.jpg"));
    int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    // The mask checks that both grant flags are set, whatever other flags the intent carries.
    assertEquals(grants, camera.intent.getFlags() & grants);
    // Writing three bytes through the resolver plays the camera's part, so the size queried below
    // must be 3.
    try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) { out.write(new byte[] { 1, 2, 3 }); }
    // The result carries no intent, like a camera that wrote to EXTRA_OUTPUT, so MainActivity must
    // answer with its stored photo URI.
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] { photo }, chosen[0]);
    try (Cursor cursor = activity.getContentResolver().query(photo, null, null, null, null)) {
      cursor.moveToFirst();
      // The display name is the URI's last segment, camera-<uuid>.jpg.
      assertEquals(photo.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }

    // This chooser has capture off, so photo becomes null and the picker's returned data is used
    // instead.
    IntentForResult picker = choose(false);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    Uri picked = Uri.parse("content://media/external/images/1");
    // The shadowed parseResult returns the intent's data URI when the result is RESULT_OK.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] { picked }, chosen[0]);
  }

  @Test public void cameraFilesServesOnlyItsOwnCameraFiles() {
    // Registers CameraFiles under the same authority that MainActivity builds its camera URIs
    // with.
    CameraFiles files = Robolectric.setupContentProvider(CameraFiles.class, "com.fenvaro.chat.preview.files");
    // Three URIs are refused: a name without the camera- prefix, a camera name in a nested path,
    // and a different authority.
    for (String uri : new String[] { "content://com.fenvaro.chat.preview.files/photo.jpg",
        "content://com.fenvaro.chat.preview.files/a/camera-1.jpg", "content://other.files/camera-1.jpg" }) {
      try {
        files.openFile(Uri.parse(uri), "r");
        fail(uri);
      } catch (FileNotFoundException expected) {
        // query must also give nothing for every URI that openFile refuses.
        assertNull(files.query(Uri.parse(uri), null, null, null, null));
      }
    }
    // A cancelled camera hands the page nothing.
    shadowOf(activity).receiveResult(choose(true).intent, Activity.RESULT_CANCELED, null);
    assertNull(chosen[0]);
  }
}
