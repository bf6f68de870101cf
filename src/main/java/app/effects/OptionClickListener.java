/*
 * Click listener that calls HomeActivity.startExport with values[0] cast to long and 2. The array
 * is read at click time, so later changes to it count.
 */
package app.effects;

import android.view.View;

import com.ixlavo.livemickaraoke.HomeActivity;

public class OptionClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final double[] values;

    public OptionClickListener(HomeActivity activity, double[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public void onClick(View view) {
        HomeActivity.startExport(activity, (long)values[0], 2);
    }
}
