/*
 * Serves a file tree as documents, mapping each id to a File with fileOf.
 */
package externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. It serves a folder
 * tree: document ids are "volume:relative/path", "primary" is
 * Environment.getExternalStorageDirectory() and any other volume a folder of that name under
 * volumesRoot. It answers only what DocumentFile calls: android:createDocument, query and
 * openFile. Register it with Robolectric.setupContentProvider.
 */
public class ExternalStorageStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The folder that holds the volumes other than "primary". */
    public static File volumesRoot = new File("/storage");

    static File fileOf(String documentId) {
        int colon = documentId.indexOf(':');
        String volume = documentId.substring(0, colon), path = documentId.substring(colon + 1);
        File base = volume.equals("primary") ? Environment.getExternalStorageDirectory() : new File(volumesRoot, volume);
        return path.isEmpty() ? base : new File(base, path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String parentId = parent.getLastPathSegment();
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File file = new File(fileOf(parentId), name);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
            if (!made) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        String childId = parentId + (parentId.endsWith(":") ? "" : "/") + name;
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, childId));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!file.exists()) return cursor;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (Document.COLUMN_MIME_TYPE.equals(projection[i]))
                row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
