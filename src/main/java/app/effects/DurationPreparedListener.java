/*
 * Stores the prepared player's duration in a one-element array, so the player dialog's tick and
 * seek listeners all read the same length.
 */
package app.effects;

import android.media.MediaPlayer;

import com.ixlavo.livemickaraoke.LMImageBtn;
import com.ixlavo.livemickaraoke.LMPlayerActivity;

/**
 * Keeps the recording's length once the player is prepared.
 */
public class DurationPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int[] sampleDuration;

    public DurationPreparedListener(LMPlayerActivity activity, int[] sampleDuration, LMImageBtn playBtn) {
        this.sampleDuration = sampleDuration;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // getDuration gives milliseconds, the unit the tick and seek listeners use for the shared
        // elapsed counter.
        sampleDuration[0] = mediaPlayer.getDuration();
    }
}
