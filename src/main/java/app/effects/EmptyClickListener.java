/*
 * Dialog button listener that does nothing, so pressing the button only closes the dialog.
 */
package app.effects;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {

    public EmptyClickListener(EffectPanel ignoredPanel) {}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
