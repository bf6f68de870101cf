/*
 * Handles a tap on a track's delete option by closing the popup menu it came from and asking for
 * confirmation in a dialog. The YES button hands the activity and the track to
 * DeleteClickListener2, and NO goes to DismissClickListener2.
 */
package app.effects;

import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupWindow;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

public class DeleteClickListener implements View.OnClickListener
{
    public final LMPlayerActivity activity;
    public final PopupWindow popup;
    public final LMPlayerActivity.Track entry;

    public DeleteClickListener(LMPlayerActivity activity, PopupWindow popup, LMPlayerActivity.Track entry)
    {
        this.activity = activity;
        this.popup = popup;
        this.entry = entry;
    }

    @Override
    public void onClick(View v)
    {

        // The popup is closed first, so the confirmation dialog does not appear on top of it.
        popup.dismiss();

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity);
        confirmDialog.setTitle("Delete");
        confirmDialog.setMessage("Are you sure?");
        confirmDialog.setPositiveButton("YES", new DeleteClickListener2(activity, entry));
        confirmDialog.setNegativeButton("NO", new DismissClickListener2(activity));
        confirmDialog.create().show();
    }
}
