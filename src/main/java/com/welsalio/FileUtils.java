package com.welsalio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

  private static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

  /**
   * A file: URI gives its path, a content: URI the MediaStore DATA column of its row, or null
   * where there is no row.
   */
  public static String getRealPathFromUri(Context context, Uri uri) {
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
    return getDataColumn(context, uri, null, null);
  }

  /**
   * As getRealPathFromUri; a media-documents URI, whose document id reads like "image:42", gives
   * the DATA column of that image in MediaStore.
   */
  public static String getPath(Context context, Uri uri) {
    if (MEDIA_DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
      String id = uri.getLastPathSegment().split(":")[1];
      return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Images.Media._ID + "=?", new String[]{ id });
    }
    return getRealPathFromUri(context, uri);
  }

  private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
    if (cursor == null) return null;
    try {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }
}
