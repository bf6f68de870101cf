/*
 * Updates the player's seek bar and elapsed-time text for one captured playback position.
 */
package app.effects;

import com.ixlavo.livemickaraoke.HomeActivity.PlaybackTicker;

public class ProgressUpdateTask implements Runnable
{
    public final PlaybackTicker ticker;
    public final long position;

    public ProgressUpdateTask(PlaybackTicker ticker, long position)
    {
        this.ticker = ticker;
        this.position = position;
    }

    @Override
    public void run()
    {
        if (position > ticker.activity.playerTrack.duration)
            return;

        // Progress is a percentage of the track duration; for example, position 30000 of 120000
        // gives 25.
        ticker.activity.playerSeekBar.setProgress(
                (int) (((float) position / ticker.activity.playerTrack.duration) * 100));
        ticker.activity.elapsedText.setText(ElapsedTimer.formatTime(position));
    }
}
