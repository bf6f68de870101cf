package app.effects;

import android.widget.SeekBar;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;

/**
 * The export dialog's position slider: moves the voice and the music to the chosen percentage of
 * the recording's length.
 */
public class SeekPlayerListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * seekedElapsed is shared with the preview button, whose ticks continue from the new position.
     */
    public final long[] seekedElapsed;
    public final double[] metaData;
    public final ElapsedTimer recordTrack;
    public final ElapsedTimer musicTrack;

    public SeekPlayerListener(HomeActivity activity, long[] seekedElapsed, double[] metaData, ElapsedTimer recordTrack, ElapsedTimer musicTrack) {
        this.seekedElapsed = seekedElapsed;
        this.metaData = metaData;
        this.recordTrack = recordTrack;
        this.musicTrack = musicTrack;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Acts only when the finger lifts, so dragging sends no seeks. For example, progress 50 of a
     * 3000 ms recording seeks to 1500 ms.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // metaData[0] is the recording's length in milliseconds; event 3 seeks
        seekedElapsed[0] = (long) (seekBar.getProgress() / 100f * metaData[0]);
        JNIHelper.playerEvent(recordTrack.trackId, 3, seekedElapsed[0]);
        // With musicTrack null, only the voice track is seeked.
        if (musicTrack != null)
            JNIHelper.playerEvent(musicTrack.trackId, 3, seekedElapsed[0]);
    }
}
