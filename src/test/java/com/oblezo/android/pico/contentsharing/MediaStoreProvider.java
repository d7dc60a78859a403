/*
 * A ContentProvider that tests register in place of the MediaStore. insert appends the DATA path
 * and returns the uri with the new 1-based id, query returns matching id and path rows, and
 * openFile opens the file behind an id read-only. Ids are list positions plus one and nothing is
 * ever removed, so an id stays valid for the provider's whole life.
 */
package com.oblezo.android.pico.contentsharing;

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
import java.util.List;

/** The MediaStore for tests (Robolectric has none): rows of file paths, by id. */
public class MediaStoreProvider extends ContentProvider {

    private final List<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        // The id is the list size after adding, so the third insert returns id 3.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
        for (int id = 1; id <= paths.size(); id++) {
            String path = paths.get(id - 1);
            // Without a selection, the uri's last segment is matched against the id. With a
            // selection, only args[0] is compared to the path, whatever the selection text says,
            // so a path inserted twice yields two rows.
            boolean byId = selection == null && uri.getLastPathSegment().equals(String.valueOf(id));
            if (byId || (selection != null && path.equals(args[0]))) {
                cursor.addRow(new Object[] { id, path });
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id is turned back into a list index by subtracting one. An id that was never
        // inserted throws instead of reaching the FileNotFoundException path.
        return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
