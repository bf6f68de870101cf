/*
 * Renames a track to the text typed in the dialog, keeping its folder and extension, then updates
 * the track object and refreshes the list.
 */
package app.effects;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.io.File;

public class RenameClickListener2 implements DialogInterface.OnClickListener {
	public final LMPlayerActivity activity;
	public final EditText editText;
	public final LMPlayerActivity.Track track;

	public RenameClickListener2(LMPlayerActivity activity, EditText editText, LMPlayerActivity.Track track) {
		this.activity = activity;
		this.editText = editText;
		this.track = track;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String newName = editText.getText().toString();
		// An unchanged name stops here, so nothing is scanned or renamed.
		if(newName.equals(track.name)) return;
		final String path = track.path;
		// Holds the part of the path before the last slash, e.g. /a/b for /a/b/song.mp3.
		final String origName = path.substring(0, path.lastIndexOf("/"));

		// On API 29 and up the media store entry's title and display name are updated in the scan
		// callback instead of renaming the file directly.
		if(Build.VERSION.SDK_INT >= 29) {
			MediaScannerConnection.scanFile(activity, new String[] {
				        track.path
			        }, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String scannedPath, Uri uri) {
					ContentValues values = new ContentValues(2);
					values.put(MediaStore.Audio.Media.TITLE, newName);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName + track.extension);
					if(uri != null) activity.getContentResolver().update(uri, values, null, null);
				}
			});
		}
		else {
			File fromFile = new File(path);
			// A failed rename, e.g. onto an existing name, leaves the track as it was.
			if(!fromFile.renameTo(new File(origName + "/" + newName + track.extension))) return;
		}

		// Built like the rename target: folder /a/b, name new and extension .mp3 give
		// /a/b/new.mp3.
		track.path = origName + "/" + newName + track.extension;
		track.name = newName;
		activity.adapter.notifyDataSetChanged();
	}
}
