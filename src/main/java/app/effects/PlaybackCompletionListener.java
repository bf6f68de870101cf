/*
 * Resets the player dialog when MediaPlayer reports completion, clearing the shared tick timer,
 * button state and elapsed counter that PlayButtonListener uses.
 */
package app.effects;

import android.media.MediaPlayer;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ixlavo.livemickaraoke.LMImageBtn;
import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.util.Timer;

/**
 * At the end of a recording the player dialog stops moving and goes back to the start.
 */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final LMImageBtn playBtn;
    public final Timer[] timers;
    public final long[] samplesElapsed;
    public final AppCompatSeekBar audioSeek;

    public PlaybackCompletionListener(LMPlayerActivity activity, LMImageBtn playBtn, Timer[] timers, long[] samplesElapsed, AppCompatSeekBar audioSeek) {
        this.playBtn = playBtn;
        this.timers = timers;
        this.samplesElapsed = samplesElapsed;
        this.audioSeek = audioSeek;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cancelling first stops ticks that would otherwise keep adding 1000 ms past the end.
        timers[0].cancel();
        playBtn.setOnOff(false);
        // Zeroing the counter makes the next play's ticks count from the start again.
        samplesElapsed[0] = 0;
        audioSeek.setProgress(0);
    }
}
