/*
 * Applies a seek only when the finger is lifted. The bar's percentage is turned into milliseconds
 * and stored in the elapsed counter that PlayButtonListener ticks from.
 */
package app.effects;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

/**
 * The player dialog's seek bar: moves the recording to the chosen percentage of its length.
 */
public class SeekStopListener implements SeekBar.OnSeekBarChangeListener {
    public final long[] samplesElapsed;
    public final int[] sampleDuration;
    public final MediaPlayer mediaPlayer;

    public SeekStopListener(LMPlayerActivity activity, long[] samplesElapsed, int[] sampleDuration, MediaPlayer mediaPlayer) {
        this.samplesElapsed = samplesElapsed;
        this.sampleDuration = sampleDuration;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // For a 20000 ms recording, progress 25 gives 0.25 * 20000 = 5000 ms, set both for the
        // ticks and for the player.
        samplesElapsed[0] = (long) (seekBar.getProgress() / 100f * sampleDuration[0]);
        mediaPlayer.seekTo((int) samplesElapsed[0]);
    }
}
