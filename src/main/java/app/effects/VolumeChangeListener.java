/*
 * Sends seek bar changes straight to the native volume setter for the channel's track, dividing
 * progress by 100; for example, 75 sets 0.75.
 */
package app.effects;

import android.widget.SeekBar;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;

public class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener
{
    public final ElapsedTimer channel;

    public VolumeChangeListener(HomeActivity activity, ElapsedTimer channel)
    {
        this.channel = channel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Changes made from code and by the user both apply, because fromUser is not checked.
        JNIHelper.setVolume(channel.trackId, (float) progress / 100.0f);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
