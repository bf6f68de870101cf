package app.effects;

import android.view.View;

import com.ixlavo.livemickaraoke.HomeActivity;

public class DismissClickListener implements View.OnClickListener {
    public final HomeActivity activity;

    public DismissClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Assumes exportDialog is set whenever this listener can fire; if it is null, this throws.
        activity.exportDialog.dismiss();
    }
}
