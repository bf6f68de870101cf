/*
 * Deletes a track's file when the dialog's delete button is clicked, then removes the track from
 * the player's list.
 */
package app.effects;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.io.File;

public class DeleteClickListener2 implements DialogInterface.OnClickListener {
	public final LMPlayerActivity activity;
	public final LMPlayerActivity.Track track;

	public DeleteClickListener2(LMPlayerActivity activity, LMPlayerActivity.Track track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		File file = new File(track.path);

		// On API 29 and up the file goes through the media store: a scan yields its content Uri,
		// and the delete runs later in the scan callback.
		if(Build.VERSION.SDK_INT >= 29) {
			MediaScannerConnection.scanFile(activity, new String[] {
				        track.path
			        }, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String scannedPath, Uri uri) {
					// The Uri is null when the scan finds no entry, e.g. the file was removed elsewhere.
					if(uri != null) activity.getContentResolver().delete(uri, null, null);
				}
			});
		}
		else if(file.exists()) file.delete();

		// The list entry is removed at once, without waiting for the asynchronous delete or
		// checking its outcome.
		activity.adapter.items.remove(track);
		activity.adapter.notifyDataSetChanged();
	}
}
