/*
 * Dialog click listener whose click handler is empty; the activity passed in is not stored.
 */
package app.effects;

import android.content.DialogInterface;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

public class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	public EmptyDialogClickListener(LMPlayerActivity item) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
