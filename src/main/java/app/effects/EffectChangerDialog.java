/*
 * Shows a dialog with one slider row per effect parameter and sends each slider change straight to
 * the native engine. The adapter holds the caller's EffectParam objects. Each row's listener
 * writes the slider position into index, maps it from 0..100 onto the parameter's range as value,
 * and calls JNIHelper.effectParamChanged. It gets the track id and effect id by following the
 * listener chain back to EffectPanel. The constructor builds, fills and shows the dialog in one
 * step, and OK only dismisses it.
 */
package app.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlavo.livemickaraoke.JNIHelper;
import com.ixlavo.livemickaraoke.R;

import java.util.ArrayList;
import java.util.List;

public class EffectChangerDialog {
    public final ChangerAdapter adapter;
    /**
     * Must be an EffectPanel ChangeListener, because every slider move casts it to reach the
     * effect's view holder.
     */
    public final EffectChangeListener listener;
    public final AlertDialog dialog;

    // The interface used for when an effect is changed
    public interface EffectChangeListener {}

    // The adapter for the changer
    public class ChangerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * addAll copies references, so writes to index and value here change the same EffectParam
         * objects the caller keeps.
         */
        public ArrayList<EffectDialog.EffectParam> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            EffectDialog.EffectParam item = items.get(index);
            ChangerViewHolder holder = (ChangerViewHolder) viewHolder;
            // item is stored before setProgress because setProgress can fire onProgressChanged,
            // which writes into holder.item. fromUser is not checked, so a bind that moves the bar
            // also sends the value to the native side.
            holder.item = item;
            holder.nameView.setText(item.name);
            holder.valueView.setText(String.valueOf(item.index));
            holder.seekBar.setProgress(item.index);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            // The row is inflated with the parent for layout params but not attached, since
            // RecyclerView attaches it itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.effect_changer_item, viewGroup, false);
            return new ChangerViewHolder(view);
        }

        final EffectChangerDialog getDialog() {
            return EffectChangerDialog.this;
        }

        public class ChangerViewHolder extends RecyclerView.ViewHolder {
            public EffectDialog.EffectParam item;
            public TextView nameView;
            public TextView valueView;
            public AppCompatSeekBar seekBar;

            public ChangerViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView.findViewById(R.id.effect_changer_item_name);
                this.valueView = itemView.findViewById(R.id.effect_changer_item_progress);
                this.seekBar = itemView.findViewById(R.id.effect_changer_item_seekbar);
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        EffectDialog.EffectParam changedParam = ChangerViewHolder.this.item;
                        changedParam.index = progress;
                        // Map the 0..100 progress onto the parameter's range
                        changedParam.value = EffectDialog.scaleValue(progress, 0.f, 100.f, changedParam.minValue, changedParam.maxValue);
                        // Walks from the listener back to the effect's view holder to get the
                        // effect id and the panel callback. Either cast throws ClassCastException
                        // if the dialog was built with another listener or the panel's callback is
                        // not an ElapsedTimer.PanelCallback.
                        EffectPanel.EffectAdapter.EffectViewHolder viewHolder = ((EffectPanel.EffectAdapter.EffectViewHolder.EffectItemClickListener.ChangeListener) ChangerViewHolder.this.getAdapter().getDialog().listener).itemListener.viewHolder;
                        EffectPanel.EffectCallback callback = viewHolder.getAdapter().getPanel().callback;
                        // Sends the track id, effect id, parameter id and new value on every
                        // progress step, not only when the drag ends.
                        JNIHelper.effectParamChanged(((ElapsedTimer.PanelCallback) callback).owner.trackId, viewHolder.boundItem.effectId, changedParam.id, changedParam.value);
                        ChangerViewHolder.this.valueView.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

            final ChangerAdapter getAdapter() {
                return ChangerAdapter.this;
            }
        }
    }

    /**
     * Building the object shows the dialog, so callers make no separate show call.
     */
    public EffectChangerDialog(Context context, int effectId, List<EffectDialog.EffectParam> params, EffectChangeListener listener) {
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.effect_changer, null);

        RecyclerView recyclerView = rootView.findViewById(R.id.effect_changer_recycler);
        Button okButton = rootView.findViewById(R.id.effect_changer_ok_btn);
        TextView titleView = rootView.findViewById(R.id.effect_changer_title);
        titleView.setText(EffectDialog.getEffectName(effectId));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ChangerAdapter();
        adapter.items.clear();
        adapter.items.addAll(params);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned before show, so it is already set by the time OK can be
                // clicked.
                EffectChangerDialog.this.dialog.dismiss();
            }
        });

        builder.setView(rootView);
        dialog = builder.create();
        // Clears the default window background so only the inflated layout's own drawing is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
