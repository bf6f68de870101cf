/*
 * Drives the native voice track and an optional music track together through
 * JNIHelper.playerEvent. It also keeps a shared elapsed counter ticking in one-second steps, and
 * SeekPlayerListener and SyncSeekListener read and set the same counter. timers[0] holds the
 * current tick timer; each click cancels it and starts a new one only when turning playback on. A
 * null musicTrack means only the voice plays.
 */
package app.effects;

import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;
import com.ixlavo.livemickaraoke.LMImageBtn;

import java.util.Timer;

/**
 * The export dialog's preview button: plays or pauses the voice and the music together and moves
 * the position slider once a second. At the end of the recording the preview stops and rewinds.
 */
public class PlayToggleListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final LMImageBtn playBtn;
    public final ElapsedTimer recordTrack;
    public final ElapsedTimer musicTrack;
    public final Timer[] timers;
    public final long[] seekedElapsed;
    public final double[] metaData;
    public final AppCompatSeekBar overallSeek;

    public PlayToggleListener(HomeActivity activity, LMImageBtn playBtn, ElapsedTimer recordTrack, ElapsedTimer musicTrack, Timer[] timers,
                              long[] seekedElapsed, double[] metaData, AppCompatSeekBar overallSeek) {
        this.activity = activity;
        this.playBtn = playBtn;
        this.recordTrack = recordTrack;
        this.musicTrack = musicTrack;
        this.timers = timers;
        this.seekedElapsed = seekedElapsed;
        this.metaData = metaData;
        this.overallSeek = overallSeek;
    }

    @Override
    public void onClick(View view) {
        boolean playOn = !playBtn.isOn;
        playBtn.setOnOff(playOn);
        // event 0 starts or pauses a track
        JNIHelper.playerEvent(recordTrack.trackId, 0, playOn ? 1 : 0);
        if (musicTrack != null)
            JNIHelper.playerEvent(musicTrack.trackId, 0, playOn ? 1 : 0);
        timers[0].cancel();
        if (playOn) {
            timers[0] = AppUtils.everySecond(activity, this::tick);
        }
    }

    public void tick() {
        // A tick already queued on the UI thread before a pause is ignored here.
        if (!playBtn.isOn)
            return;
        seekedElapsed[0] += 1000;
        // metaData[0] is the length in milliseconds. On reaching it, performClick pauses both
        // tracks and cancels the timer, and event 3 then seeks both back to 0.
        if (seekedElapsed[0] >= metaData[0]) {
            playBtn.performClick();
            seekedElapsed[0] = 0;
            JNIHelper.playerEvent(recordTrack.trackId, 3, 0);
            if (musicTrack != null)
                JNIHelper.playerEvent(musicTrack.trackId, 3, 0);
        }
        // After a rewind this sets progress to 0; otherwise 3000 of 12000 ms gives 25.
        overallSeek.setProgress((int) (seekedElapsed[0] * 100 / metaData[0]));
    }
}
