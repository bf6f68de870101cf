/*
 * Replaces the player's track list with a new one on the main thread half a second after running,
 * and shows or hides the list by whether it is empty.
 */
package app.effects;

import android.os.Handler;
import android.os.Looper;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.util.ArrayList;

public class UpdatePlaylistRunnable implements Runnable {
	public final LMPlayerActivity activity;
	public final ArrayList<LMPlayerActivity.Track> list;

	public UpdatePlaylistRunnable(LMPlayerActivity activity, ArrayList<LMPlayerActivity.Track> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public void run() {
		// A handler on the main looper runs the adapter changes on the UI thread, whatever thread
		// calls run.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.updateListVisibility(list.size() > 0);

				activity.adapter.items.clear();
				activity.adapter.items.addAll(list);

				activity.adapter.notifyDataSetChanged();

				activity.adapter.notifyDataSetChanged();
			}
		}, 500);
	}
}
