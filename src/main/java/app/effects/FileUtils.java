package app.effects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves the Uri of a picked or MediaStore file to its path on the device.
 */
public class FileUtils {

    /**
     * A file Uri, a content Uri with a _data column, or an external-storage or media document
     * Uri gives its file path; anything else gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Checked before the generic content case, because document Uris are content Uris too and
        // need their id parsed.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids are "<volume or type>:<path or id>", e.g. "primary:Music/a.wav" or "audio:42"
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Only the primary volume is mapped. Other volumes give null.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            // Media documents are looked up in MediaStore by row id, and only audio is handled.
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && "audio".equals(split[0])) {
                return dataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return dataColumn(context, uri, null, null);
        }
        return null;
    }

    public static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Asks only for the _data column. Gives null when the query returns no cursor, nothing
        // matches or the value is null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
