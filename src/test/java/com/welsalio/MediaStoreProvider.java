package com.welsalio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaStore ("media") for the tests: rows are an _id and a DATA path. It answers the
 * scan_file call that Android makes for a file: camera output, and queries by URI or by _id=?.
 */
public class MediaStoreProvider extends ContentProvider {

  final Map<String, String> paths = new HashMap<>();

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    String id = String.valueOf(paths.size() + 1);
    paths.put(id, arg);
    Bundle out = new Bundle();
    out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
    return out;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String path = paths.get(selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment());
    MatrixCursor cursor = new MatrixCursor(new String[]{ MediaStore.Images.Media.DATA });
    if (path != null) cursor.addRow(new Object[]{ path });
    return cursor;
  }

  @Override
  public boolean onCreate() { return true; }

  @Override
  public String getType(Uri uri) { return null; }

  @Override
  public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
