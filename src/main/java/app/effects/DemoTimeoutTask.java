/*
 * Runs when the one-minute limit that EffectPanel sets on a trial effect expires. It removes the
 * effect from the panel and the native track, then shows an informational dialog that names the
 * effect.
 */
package app.effects;

import android.app.AlertDialog;

import app.text.StringHelper;

import java.util.Objects;

public class DemoTimeoutTask implements Runnable {
    public final EffectPanel.EffectItem effect;
    public final EffectPanel panel;

    @Override
    public void run() {
        // Removal comes first, so the effect is already gone before the user reads the message.
        this.panel.removeEffect(effect);

        EffectPanel panel = this.panel;
        EffectPanel.EffectItem effectItem = this.effect;
        Objects.requireNonNull(panel);
        AlertDialog.Builder builder = new AlertDialog.Builder(panel.context);
        builder.setMessage(StringHelper.newBuilder("Crossed time limit of demo effect: ").append(effectItem.name).toString());
        builder.setTitle("Demo Effect");
        builder.setPositiveButton("OK", new EmptyClickListener(panel));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public DemoTimeoutTask(EffectPanel.EffectItem effectItem, EffectPanel effectPanel) {
        this.effect = effectItem;
        this.panel = effectPanel;
    }

}
