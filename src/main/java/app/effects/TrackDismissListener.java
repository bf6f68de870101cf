/*
 * When the dialog is dismissed, turns off native export mode and removes and stops the recording
 * track. It does the same for the music track if there is one, then cancels the Timer held in the
 * first slot of timers.
 */
package app.effects;

import android.content.DialogInterface;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;

import java.util.Timer;

public class TrackDismissListener implements DialogInterface.OnDismissListener {
    public final ElapsedTimer recordTrack;
    public final ElapsedTimer musicTrack;
    public final Timer[] timers;

    public TrackDismissListener(HomeActivity activity, ElapsedTimer recordTrack, ElapsedTimer musicTrack, Timer[] timers) {
        this.recordTrack = recordTrack;
        this.musicTrack = musicTrack;
        this.timers = timers;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        JNIHelper.setExportMode(false);
        JNIHelper.removeTrack(recordTrack.trackId);
        recordTrack.stop();
        if (musicTrack != null) {
            // musicTrack is optional, so only recordTrack always has a track to remove.
            JNIHelper.removeTrack(musicTrack.trackId);
            musicTrack.stop();
        }
        // The slot is read at dismiss time, so a Timer stored after construction is still
        // cancelled; purge and cancel drop its scheduled tasks.
        if (timers[0] != null) {
            timers[0].purge();
            timers[0].cancel();
        }
    }
}
