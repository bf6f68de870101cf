/*
 * Timer task run each second by ElapsedTimer; it advances the elapsed time while running and posts
 * the new value to the UI thread.
 */
package app.effects;

import com.ixlavo.livemickaraoke.HomeActivity;

import java.util.TimerTask;

public class TickTask extends TimerTask {
	public final ElapsedTimer owner;
	public final boolean[] priorityBoosted;

	public TickTask(ElapsedTimer owner, boolean[] priorityBoosted) {
		this.owner = owner;
		this.priorityBoosted = priorityBoosted;
	}

	@Override
	public void run() {
		// Raises the timer thread's priority on the first run only; the shared flag stops repeats.
		if(!priorityBoosted[0]) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			priorityBoosted[0] = true;
		}

		if(owner.running) {
			long elapsed = owner.elapsedMillis += 1000;

			if(owner.listener != null) {
				((HomeActivity.PlaybackTicker) owner.listener).activity
					   .runOnUiThread(new ProgressUpdateTask(
						   (HomeActivity.PlaybackTicker) owner.listener, elapsed));
			}
		}
	}
}
