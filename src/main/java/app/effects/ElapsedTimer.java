/*
 * Counts a track's playing time with a one-second Timer and owns the effect panel shown as a popup
 * above a button. The constructor starts a TickTask at once; each tick adds 1000 ms to
 * elapsedMillis while running is true and reports it to listener. stop cancels the timer and
 * removes pending handler tasks of the panel's effects; formatTime turns milliseconds into a clock
 * string.
 */
package app.effects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.ixlavo.livemickaraoke.LMImageBtn;
import com.ixlavo.livemickaraoke.R;

import java.util.Timer;

public class ElapsedTimer {
	/**
	 * Lets the effect panel reach the track it belongs to.
	 */
	public class PanelCallback implements EffectPanel.EffectCallback {
		public final ElapsedTimer owner = ElapsedTimer.this;
	}

	public final EffectPanel.EffectCallback popupListener = new PanelCallback();

	public ElapsedTimer(Context context, int trackId) {
		this.trackId = trackId;
		popupHelper = new EffectPanel(context, popupListener);
		this.context = context;

		timer = new Timer();

		boolean[] priorityBoosted = {
			        false
		        };

		// The one-element array is shared with TickTask so it can remember across ticks that it
		// already raised the timer thread's priority.
		timer.scheduleAtFixedRate(new TickTask(this, priorityBoosted), 0, 1000);
	}

	public void stop() {
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}

		for(EffectPanel.EffectItem effect : popupHelper.adapter.effects) {
			if(effect.pendingTask != null) effect.handler.removeCallbacks(effect.pendingTask);
		}
	}

	public interface TimerListener {
	}

	/**
	 * Hours appear only when nonzero: 3725000 ms gives 01:02:05, while 125000 ms gives 02:05.
	 */
	public static String formatTime(long elapsedTime) {
		int hours = (int) (elapsedTime / 3600000);
		int minutes = (int) ((elapsedTime / 60000) % 60);
		int seconds = (int) ((elapsedTime / 1000) % 60);
		return hours > 0
			   ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
			   : String.format("%02d:%02d", minutes, seconds);
	}

	public void showPopup(LMImageBtn anchor) {
		Rect r = AppUtils.getViewScreenRect(anchor);
		PopupWindow popupWindow =
			        new PopupWindow(popupHelper.rootView,
			                        LayoutParams.MATCH_PARENT,
			                        (int) context.getResources().getDimension(R.dimen.effect_lay_height),
			                        true);

		popupWindow.setElevation(10);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The y offset is one panel height above the anchor's top edge, so the panel sits just
		// over the button.
		popupWindow.showAtLocation(anchor,
		                           Gravity.NO_GRAVITY,
		                           0,
		                           (int) (r.top - context.getResources().getDimension(R.dimen.effect_lay_height)));
	}

	public Timer timer;
	public boolean running;
	public int trackId;
	public EffectPanel popupHelper;
	public final Context context;
	public TimerListener listener;
	public long elapsedMillis = 0;
	public long duration;
}
