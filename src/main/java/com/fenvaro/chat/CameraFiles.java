/*
 * A content provider that serves single JPEG files from the app cache directory by name, for
 * reading or writing. Each entry point passes the URI through resolve, which rejects any URI that
 * is not one path segment under the expected authority matching the camera file pattern. openFile
 * then opens the file, and query reports its name and size.
 */
package com.fenvaro.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves only camera JPEG files from the app's cache directory. */
public final class CameraFiles extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  /**
   * Throws FileNotFoundException instead of returning null, so openFile passes it on and query
   * turns it into a null cursor.
   */
  private File resolve(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // The single-segment check rules out nested paths, and the pattern allows only lowercase hex
    // digits and hyphens between the prefix and .jpg. For example, camera-ab12.jpg passes, while
    // camera-AB12.jpg and photo.jpg are rejected.
    if (!"com.fenvaro.chat.preview.files".equals(uri.getAuthority()) || name == null
        || !name.matches("camera-[a-f0-9-]+\\.jpg") || uri.getPathSegments().size() != 1)
      throw new FileNotFoundException();
    return new File(getContext().getCacheDir(), name);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode containing w, such as "w" or "rwt", opens the file read-write and creates or
    // truncates it; every other mode opens it read-only.
    return ParcelFileDescriptor.open(resolve(uri), mode.contains("w")
        ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
        : ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    try {
      File file = resolve(uri);
      // With no projection, the cursor holds the display name and size columns.
      if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        // Any requested column other than display name and size gets null in the single row.
        row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName() : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException ignored) {
      // An invalid URI gives a null cursor instead of an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  /**
   * Delete removes nothing and reports zero rows.
   */
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
