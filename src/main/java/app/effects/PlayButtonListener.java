/*
 * Toggles playback of a MediaPlayer and, while it plays, adds one second per tick to a shared
 * elapsed-milliseconds counter that drives the seek bar and time label. Its one-element arrays are
 * shared with the seek, prepared and completion listeners, so a seek or the end of playback
 * changes what the next tick reads. timers[0] holds the current tick timer and is replaced on each
 * start.
 */
package app.effects;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ixlavo.livemickaraoke.LMImageBtn;
import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.util.Timer;

/**
 * The player dialog's play button: plays or pauses the recording, and while it plays moves the
 * seek bar and the elapsed time once a second.
 */
public class PlayButtonListener implements View.OnClickListener {
    public final LMPlayerActivity activity;
    public final LMImageBtn playBtn;
    public final MediaPlayer mediaPlayer;
    public final Timer[] timers;
    public final long[] samplesElapsed;
    public final int[] sampleDuration;
    public final AppCompatSeekBar audioSeek;
    public final TextView timeElapsed;

    public PlayButtonListener(LMPlayerActivity activity, LMImageBtn playBtn, MediaPlayer mediaPlayer, Timer[] timers, long[] samplesElapsed,
                              int[] sampleDuration, AppCompatSeekBar audioSeek, TextView timeElapsed) {
        this.activity = activity;
        this.playBtn = playBtn;
        this.mediaPlayer = mediaPlayer;
        this.timers = timers;
        this.samplesElapsed = samplesElapsed;
        this.sampleDuration = sampleDuration;
        this.audioSeek = audioSeek;
        this.timeElapsed = timeElapsed;
    }

    @Override
    public void onClick(View view) {
        boolean playOn = !playBtn.isOn;
        playBtn.setOnOff(playOn);
        // The old timer is cancelled on both paths, so a pause stops the ticks and a restart never
        // leaves two timers counting.
        timers[0].cancel();
        if (!playOn) {
            mediaPlayer.pause();
            return;
        }
        mediaPlayer.start();
        timers[0] = AppUtils.everySecond(activity, this::tick);
    }

    public void tick() {
        samplesElapsed[0] += 1000;
        // Positions past the recording's length are ignored
        if (samplesElapsed[0] > sampleDuration[0])
            return;
        // Progress is a percentage: 5000 ms into a 20000 ms recording gives 5000 * 100 / 20000 =
        // 25.
        audioSeek.setProgress((int) (samplesElapsed[0] * 100 / sampleDuration[0]));
        timeElapsed.setText(ElapsedTimer.formatTime(samplesElapsed[0]));
    }
}
