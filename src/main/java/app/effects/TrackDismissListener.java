package app.effects;

import android.content.DialogInterface;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;

import java.util.Timer;

public class TrackDismissListener implements DialogInterface.OnDismissListener {
    public final ElapsedTimer first;
    public final ElapsedTimer second;
    public final Timer[] timers;

    public TrackDismissListener(HomeActivity activity, ElapsedTimer first, ElapsedTimer second, Timer[] timers) {
        this.first = first;
        this.second = second;
        this.timers = timers;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Export mode is switched off first, then the tracks are removed from the native side.
        JNIHelper.setExportMode(false);
        JNIHelper.removeTrack(first.trackId);
        first.stop();
        if (second != null) {
            // second is optional, so only first always has a track to remove.
            JNIHelper.removeTrack(second.trackId);
            second.stop();
        }
        if (timers[0] != null) {
            // The timer array is shared with its creator, so timers[0] may still be null when the
            // dialog closes.
            timers[0].purge();
            timers[0].cancel();
        }
    }
}
