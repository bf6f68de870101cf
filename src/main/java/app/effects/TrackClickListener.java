/*
 * Click listener that calls HomeActivity.startExport with values[0] cast to long and 1, but only
 * when AppUtils.enabled; otherwise it shows the go-pro dialog.
 */
package app.effects;

import android.view.View;

import com.ixlavo.livemickaraoke.HomeActivity;

public class TrackClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final double[] values;

    public TrackClickListener(HomeActivity activity, double[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public void onClick(View view) {
        if (!AppUtils.enabled) {
            AppUtils.showGoProDialog(view.getContext());
            return;
        }
        HomeActivity.startExport(activity, (long)values[0], 1);
    }
}
