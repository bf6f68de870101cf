/*
 * Opens a chooser to view a track's audio file in another app when its item in a popup is tapped,
 * closing the popup first.
 */
package app.effects;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.io.File;

public class ShareClickListener implements View.OnClickListener {
	public final PopupWindow popupWindow;
	public final LMPlayerActivity.Track item;
	public final LMPlayerActivity activity;

	public ShareClickListener(LMPlayerActivity activity, PopupWindow popupWindow, LMPlayerActivity.Track item) {
		this.activity = activity;
		this.popupWindow = popupWindow;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		popupWindow.dismiss();

		try {
			Intent intentShare = new Intent(Intent.ACTION_VIEW);

			File shareFile = new File(item.path);

			// The authority is the package name plus .provider and must match a FileProvider
			// declared for the app; a file outside its configured paths makes this throw.
			Uri fileUri =
			        FileProvider.getUriForFile(activity.getApplicationContext(),
			                activity.getApplicationContext().getPackageName() + ".provider", shareFile);

			intentShare.setDataAndType(fileUri, "audio/*");
			// Grants the receiving app read access to the content Uri.
			intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			intentShare = Intent.createChooser(intentShare, null);
			activity.startActivity(intentShare);
		}
		catch(Exception ex) {
			// Any failure is only logged.
			ex.printStackTrace();
		}
	}
}
