/*
 * Each run posts to the UI thread, shows recordTimeMillis in the status text and then adds 1000
 * ms, so each tick displays the value from before its own increment.
 */
package app.effects;

import com.ixlavo.livemickaraoke.HomeActivity;

import java.util.TimerTask;

public class ElapsedTimerTask extends TimerTask
{
    public final HomeActivity activity;

    public ElapsedTimerTask(HomeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.statusText.setText(ElapsedTimer.formatTime(activity.recordTimeMillis));
                activity.recordTimeMillis += 1000;
            }
        });
    }
}
