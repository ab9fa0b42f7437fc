/*
 * Host stand-in for the phone's media store, which Robolectric lacks: an images provider under the
 * media authority that keeps the rows inserted and answers queries with the columns asked for,
 * newest first. Files are opened from their DATA path.
 */
package com.ralnoto.gasviewer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (!c.moveToFirst()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
