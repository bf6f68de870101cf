package app.effects;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.util.Timer;

/**
 * Closing the player dialog stops the ticks and frees the player.
 */
public class PlayerDismissListener implements DialogInterface.OnDismissListener {
    public final Timer[] timers;
    public final MediaPlayer mediaPlayer;

    public PlayerDismissListener(LMPlayerActivity activity, Timer[] timers, MediaPlayer mediaPlayer) {
        this.timers = timers;
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * After this the shared MediaPlayer is released, and the other listeners must not touch it
     * again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        timers[0].cancel();
        // Purge drops the cancelled tasks from the timer's queue.
        timers[0].purge();
        // release also stops playback
        mediaPlayer.release();
    }
}
