/*
 * Handles a tap on a track's rename option: it closes the popup, then shows a dialog with a single
 * text field preset to the track's current name. The Rename button hands the activity, the field
 * and the track to RenameClickListener2, and Cancel uses EmptyDialogClickListener.
 */
package app.effects;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ixlavo.livemickaraoke.LMPlayerActivity;

public class RenameClickListener implements View.OnClickListener
{
    public final LMPlayerActivity activity;
    public final PopupWindow popup;
    public final LMPlayerActivity.Track entry;

    public RenameClickListener(LMPlayerActivity activity, PopupWindow popup, LMPlayerActivity.Track track)
    {
        this.activity = activity;
        this.popup = popup;
        this.entry = track;
    }

    @Override
    public void onClick(View v)
    {
        popup.dismiss();

        AlertDialog.Builder renameDialog = new AlertDialog.Builder(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.
                LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lp);
        // The field itself, not its current text, goes to RenameClickListener2, so edits made
        // before Rename is pressed are reachable through it.
        final EditText nameEdit = new EditText(activity);
        nameEdit.setPadding(30, 30, 30, 30);
        nameEdit.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(nameEdit);
        renameDialog.setView(linearLayout);
        nameEdit.setText(entry.name);
        renameDialog.setPositiveButton("Rename", new RenameClickListener2(activity,
                nameEdit, entry));
        renameDialog.setNegativeButton("Cancel", new EmptyDialogClickListener(activity));
        renameDialog.create().show();
    }
}
