// Host stand-in: the device's MediaStore audio provider (authority "media"), which Robolectric
// lacks. One store serves the external and external_primary volumes; rows point at real files
// under external storage. Test classpath only, never in the app's manifest.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    public static MediaStoreProvider instance;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows live in memory only; the device's MediaStore keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, title TEXT, date_added INTEGER, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        instance = this;
        return true;
    }

    /** The row's Uri for a file, adding the file first if it is not in the store yet (as a scan does). */
    public Uri uriFor(String path) {
        File file = new File(path);
        try (Cursor c = db.query("audio", new String[] {Media._ID}, Media.DATA + "=?", new String[] {path}, null, null, null)) {
            if (c.moveToFirst()) return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        if (!file.isFile()) return null;
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.DISPLAY_NAME, file.getName());
        values.put(Media.TITLE, file.getName().replaceFirst("[.][^.]+$", ""));
        values.put(Media.SIZE, file.length());
        values.put(Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(Media.MIME_TYPE, "audio/x-wav");
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert("audio", null, values));
    }

    private String path(Uri uri) {
        try (Cursor c = db.query("audio", new String[] {Media.DATA}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(Environment.getExternalStorageDirectory(),
                values.getAsString(Media.RELATIVE_PATH) + "/" + values.getAsString(Media.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            // A file of the same name is reused, where MediaStore would give the new item a unique
            // name.
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(Media.DATA, file.getAbsolutePath());
        row.put(Media.TITLE, file.getName().replaceFirst("[.][^.]+$", ""));
        row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = path(uri);
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Selection is ignored, a collection Uri updates nothing, and a new RELATIVE_PATH is only
        // stored; MediaStore moves the file.
        String path = path(uri);
        if (path == null) return 0;
        ContentValues row = new ContentValues(values);
        File file = new File(path);
        String name = values.getAsString(Media.DISPLAY_NAME);
        if (name != null) {
            File renamed = new File(file.getParentFile(), name);
            if (!file.renameTo(renamed)) return 0;
            file = renamed;
            row.put(Media.DATA, file.getAbsolutePath());
        }
        row.put(Media.SIZE, file.length());
        return db.update("audio", row, "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = path(uri);
        if (path == null) return 0;
        new File(path).delete();
        return db.delete("audio", "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 3) selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
        // Pending rows are returned too; MediaStore hides them unless asked.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // A collection Uri gives null here; MediaStore answers with the directory type.
        try (Cursor c = db.query("audio", new String[] {Media.MIME_TYPE}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
