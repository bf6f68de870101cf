/*
 * Handles the GO PRO button of the demo-effect prompt by showing the app's upgrade dialog in the
 * effect dialog's context.
 */
package app.effects;

import android.content.DialogInterface;

public class ProPurchaseListener implements DialogInterface.OnClickListener
{
    public final EffectDialog dialog;

    public ProPurchaseListener(EffectDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppUtils.showGoProDialog(this.dialog.context);
    }
}
