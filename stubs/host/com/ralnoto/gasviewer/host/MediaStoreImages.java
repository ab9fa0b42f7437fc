/*
 * Host stand-in for the phone's media store, which Robolectric lacks: an images provider under the
 * media authority that keeps the rows inserted (one a file path, as DATA is unique) and answers
 * queries with the columns asked for, newest first. It scans a file to a content URI when Android
 * converts a capture intent's file URI, and opens files from their DATA path.
 */
package com.ralnoto.gasviewer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreImages extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.Images.Media.DATA);
        for (ContentValues existing : rows) {
            if (path != null && path.equals(existing.getAsString(MediaStore.Images.Media.DATA))) {
                existing.putAll(values);
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        existing.getAsLong(MediaStore.Images.Media._ID));
            }
        }
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.Images.Media._ID, id);
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            row.put(MediaStore.Images.Media.DATE_ADDED, now);
        }
        if (!row.containsKey(MediaStore.Images.Media.DATE_MODIFIED)) {
            row.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        }
        String data = row.getAsString(MediaStore.Images.Media.DATA);
        if (data != null && !row.containsKey(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(data).getParentFile().getName());
        }
        rows.add(row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Every row, newest first (the only order asked for), with the columns asked for. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media._ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<ContentValues> newestFirst = new ArrayList<ContentValues>(rows);
        Collections.sort(newestFirst, new Comparator<ContentValues>() {
            public int compare(ContentValues a, ContentValues b) {
                int byDate = Long.compare(b.getAsLong(MediaStore.Images.Media.DATE_ADDED),
                        a.getAsLong(MediaStore.Images.Media.DATE_ADDED));
                return byDate != 0 ? byDate : Long.compare(b.getAsLong(MediaStore.Images.Media._ID),
                        a.getAsLong(MediaStore.Images.Media._ID));
            }
        });
        // The selection, its arguments and sortOrder are ignored, unlike the real media provider,
        // which filters and sorts by them.
        for (ContentValues row : newestFirst) {
            if (uri.getPathSegments().size() > 3
                    && ContentUris.parseId(uri) != row.getAsLong(MediaStore.Images.Media._ID)) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = row.get(columns[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** MediaStore.scanFile: the file's row, made if there is none, as a content URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        File file = new File(arg);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.Media.SIZE, file.length());
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        return out;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (!c.moveToFirst()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, even the collection, gives image/jpeg here, unlike the real provider, which
        // gives each row's MIME type and a directory type for the collection.
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed here, unlike the real provider, which deletes the matching rows and
        // returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing changes here, unlike the real provider, which updates the matching rows.
        return 0;
    }
}
