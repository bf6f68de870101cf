package app.effects;

import android.view.View;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.LMImageBtn;

/**
 * An export dialog fx button: opens the effect panel of its track above the button.
 */
public class ModeClickListener implements View.OnClickListener {
    public final ElapsedTimer track;

    public ModeClickListener(HomeActivity activity, ElapsedTimer track) {
        this.track = track;
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be an LMImageBtn, or the cast throws ClassCastException.
        track.showPopup((LMImageBtn) view);
    }
}
