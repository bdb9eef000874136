/*
 * Serves update.apk from the app cache directory through a read-only content provider. Both
 * openFile and query resolve the URI through file(), which accepts only the single path segment
 * "update". Insert, update and delete always throw.
 */
package com.quarorex.nfctest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

// 只读分享缓存目录中的 update.apk，不提供任意本地文件。
public final class ShareProvider extends ContentProvider {
  /**
   * Maps a URI to the cache file or throws FileNotFoundException; "/update/x", "/other" or a
   * missing file all fail here.
   */
  private File file(Uri uri) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    if (path.size() != 1 || !path.get(0).equals("update"))
      throw new FileNotFoundException("无效文件");
    File file = new File(getContext().getCacheDir(), "update.apk");
    if (!file.isFile()) throw new FileNotFoundException("文件不存在");
    return file;
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Modes such as "rw" or "w" are rejected before the file is looked up.
    if (!"r".equals(mode)) throw new FileNotFoundException("只读");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    // Checks only the raw path, so "/update" gets the APK type even when the file is absent.
    return uri.getPath().equals("/update") ? "application/vnd.android.package-archive" : "application/octet-stream";
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File file = file(uri);
      // A null projection defaults to name and size; any other requested column gets null in the
      // single row.
      if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++)
        row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName()
            : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException e) {
      // A bad path or missing file yields a null cursor instead of an exception.
      return null;
    }
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
