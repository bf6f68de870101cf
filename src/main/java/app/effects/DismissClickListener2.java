/*
 * Dialog click listener that ignores the click and does not keep the activity it is given.
 */
package app.effects;

import android.content.DialogInterface;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

public class DismissClickListener2 implements DialogInterface.OnClickListener {
	public DismissClickListener2(LMPlayerActivity item) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
