package app.effects;

import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;
import com.ixlavo.livemickaraoke.LMImageBtn;

/**
 * The export dialog's sync slider: shifts the voice against the music by the slider's distance
 * from its middle, in milliseconds (later to the right).
 */
public class SyncSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView syncValue;
    public final int recordTrackId;
    public final LMImageBtn playBtn;
    public final ElapsedTimer recordTrack;
    public final long[] seekedElapsed;
    public final ElapsedTimer musicTrack;

    public SyncSeekListener(HomeActivity activity, TextView syncValue, int recordTrackId, LMImageBtn playBtn, ElapsedTimer recordTrack, long[] seekedElapsed, ElapsedTimer musicTrack) {
        this.syncValue = syncValue;
        this.recordTrackId = recordTrackId;
        this.playBtn = playBtn;
        this.recordTrack = recordTrack;
        this.seekedElapsed = seekedElapsed;
        this.musicTrack = musicTrack;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The integer half of max is the zero point. With max 1000, progress 620 gives +120 ms and
        // 380 gives -120 ms.
        int offset = progress - seekBar.getMax() / 2;
        syncValue.setText(offset + " ms");
        // Runs on every change, whether it comes from code or from the user.
        JNIHelper.setSyncValue(offset, recordTrackId);
    }

    /**
     * Clicking the button while it is on pauses both tracks and cancels the preview ticks.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The preview stops while the sync changes
        if (playBtn.isOn)
            playBtn.performClick();
    }

    /**
     * Seeks both tracks to the shared preview position so they line up again under the new offset.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Both tracks start again from the current position with the new sync
        JNIHelper.playerEvent(recordTrack.trackId, 3, seekedElapsed[0]);
        if (musicTrack != null)
            JNIHelper.playerEvent(musicTrack.trackId, 3, seekedElapsed[0]);
    }
}
