/*
 * Runs when the user accepts a demo effect: it reports the chosen effect to the effect dialog's
 * listener with the demo flag set, then closes the effect list dialog.
 */
package app.effects;

import android.content.DialogInterface;

public class DemoConfirmListener implements DialogInterface.OnClickListener
{
    public final EffectDialog dialog;
    public final EffectDialog.EffectItem item;

    public DemoConfirmListener(EffectDialog dialog, EffectDialog.EffectItem item)
    {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.dialog.listener.onEffectSelected(item.effectId, item.name, true);
        this.dialog.dialog.dismiss();
    }
}
