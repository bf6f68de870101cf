/*
 * Builds a horizontal list of audio effects for one track and keeps it in step with the native
 * engine through JNIHelper. The list holds effect items plus an add-button item with id -1 at its
 * end. Tapping that button opens EffectDialog. The chosen effect is added natively, gets default
 * parameters that are also sent natively, and may get a one-minute DemoTimeoutTask. Tapping an
 * effect opens EffectChangerDialog on its parameters, and its close button calls removeEffect,
 * which cancels any timeout and removes the effect from both list and engine.
 */
package app.effects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlavo.livemickaraoke.JNIHelper;
import com.ixlavo.livemickaraoke.R;

import java.util.ArrayList;

public class EffectPanel {
    // Implemented by the owner of the panel
    public interface EffectCallback {}

    // An item in the effect panel
    public static class EffectItem {
        public int effectId;
        /**
         * Per-item parameter list that the changer dialog edits in place; its values are the ones
         * sent to the native side.
         */
        public EffectDialog.EffectCategory params;
        /**
         * When set and the panel is not in demo mode, the item is removed 60000 ms after being
         * added.
         */
        public boolean hasTimeLimit;
        public String name;
        public Handler handler;
        /**
         * Stays null unless a timeout was scheduled; removeEffect uses it with handler to cancel
         * that timeout.
         */
        public Runnable pendingTask;
        // 0 - button
        // 1 - effect
        public int type;

        public EffectItem(int effectId, String effectName, int type, boolean hasTimeLimit) {
            this.effectId = effectId;
            this.name = effectName;
            this.type = type;
            this.hasTimeLimit = hasTimeLimit;
            // The category is named from the effect id, not from effectName.
            this.params = new EffectDialog.EffectCategory(effectId, EffectDialog.getEffectName(effectId));
            // Default parameters for each effect id
            switch (effectId) {
                case 1230:
                    this.params.effects.add(new EffectDialog.EffectParam("Low", 0, 0.1f, 2.f, 1.f));
                    this.params.effects.add(new EffectDialog.EffectParam("Mid", 1, 0.1f, 2.f, 1.f));
                    this.params.effects.add(new EffectDialog.EffectParam("High", 2, 0.1f, 2.f, 1.f));
                    break;
                case 1231:
                    this.params.effects.add(new EffectDialog.EffectParam("Dry/Wet", 0, 0.f, 1.f, 0.3f));
                    this.params.effects.add(new EffectDialog.EffectParam("Width", 1, 0.f, 1.f, 1.f));
                    this.params.effects.add(new EffectDialog.EffectParam("Damp", 2, 0.f, 1.f, 1.f));
                    this.params.effects.add(new EffectDialog.EffectParam("Room Size", 3, 0.f, 1.f, 1.f));
                    break;
                case 1232:
                    this.params.effects.add(new EffectDialog.EffectParam("Mix", 0, 0.f, 1.f, 0.f));
                    break;
                case 1233:
                    this.params.effects.add(new EffectDialog.EffectParam("Feedback", 0, 0.f, 0.9f, 0.3f));
                    this.params.effects.add(new EffectDialog.EffectParam("CrossFeed", 1, 0.f, 0.9f, 0.3f));
                    this.params.effects.add(new EffectDialog.EffectParam("Mix", 2, 0.f, 1.f, 0.8f));
                    break;
                case 1234:
                    this.params.effects.add(new EffectDialog.EffectParam("Gain", 0, -24.f, 24.f, 0.f));
                    this.params.effects.add(new EffectDialog.EffectParam("Attack", 1, 0.0001f, 1.f, 0.003f));
                    this.params.effects.add(new EffectDialog.EffectParam("Release", 2, 0.1f, 4.f, 0.3f));
                    this.params.effects.add(new EffectDialog.EffectParam("Threshold", 3, 0.f, -40.f, 0.f));
                    break;
                case 1235:
                    this.params.effects.add(new EffectDialog.EffectParam("Threshold", 0, -50.f, 0.f, -26.f));
                    this.params.effects.add(new EffectDialog.EffectParam("Attack", 1, 0.f, 1.f, 0.0027f));
                    this.params.effects.add(new EffectDialog.EffectParam("Release", 2, 0.f, 1.f, 0.02f));
                    break;
                case 1236:
                    this.params.effects.add(new EffectDialog.EffectParam("Rate", 0, 0.f, 1.f, 0.1f));
                    this.params.effects.add(new EffectDialog.EffectParam("Width", 1, 0.f, 1.f, 0.2f));
                    this.params.effects.add(new EffectDialog.EffectParam("Feedback", 2, 0.f, 0.5f, 0.3f));
                    break;
                // Any other id, including -1 used for the add button, gets no parameters, so its
                // changer dialog lists no sliders.
                default:
                    break;
            }
            // Handler() binds to the current thread's Looper, so items must be built on a thread
            // that has one, such as the UI thread.
            this.handler = new Handler();
        }
    }

    // Adapter for the list of effects shown in the panel
    public class EffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The add-button item (id -1, type 0) is kept as the last entry, and each real effect id
         * appears at most once.
         */
        public ArrayList<EffectItem> effects = new ArrayList<>();

        @Override
        public int getItemCount() {
            return effects.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            EffectItem item = effects.get(index);
            // Type 0 add-button items have nothing to bind.
            if (item.type == 1) {
                EffectViewHolder effectViewHolder = (EffectViewHolder) viewHolder;
                effectViewHolder.boundItem = item;
                effectViewHolder.nameView.setText(item.name);
                effectViewHolder.imageView.setImageTintList(ColorStateList.valueOf(EffectDialog.getEffectColor(item.effectId, context)));
                // In demo mode tryView's visibility is left as the layout or an earlier bind set
                // it.
                if (!EffectPanel.this.demoMode) {
                    effectViewHolder.tryView.setVisibility(item.hasTimeLimit ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int index) {
            // The item type doubles as the view type, so onCreateViewHolder's second argument is 0
            // or 1, not a position.
            return effects.get(index).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            View view;
            if (index == 0) { // Add button item type
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.effect_item_add, viewGroup, false);
                return new AddViewHolder(view);
            } else { // 1 - effect item type
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.effect_item, viewGroup, false);
                return new EffectViewHolder(view);
            }
        }

        final EffectPanel getPanel() {
            return EffectPanel.this;
        }

        /**
         * Removes only the first item with this id. Returning right after the removal also stops
         * the for-each loop from continuing over a changed list, which would throw
         * ConcurrentModificationException. When nothing matches, the list and the view are left
         * untouched.
         */
        public void removeEffectById(int effectId) {
            for (EffectItem item : effects) {
                if (item.effectId == effectId) {
                    effects.remove(item);
                    this.notifyDataSetChanged();
                    return;
                }
            }
        }

        public class AddViewHolder extends RecyclerView.ViewHolder {
            public AddViewHolder(View view) {
                super(view);
                ImageButton addButton = view.findViewById(R.id.effect_item_add_btn);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EffectPanel panel = EffectPanel.this;
                        Context context = panel.context;
                        EffectDialog.EffectSelectListener listener = new EffectDialog.EffectSelectListener() {
                            @Override
                            public void onEffectSelected(int effectId, String name, boolean hasTimeLimit) {
                                EffectAdapter adapter = EffectAdapter.this;
                                // An effect already in the panel is ignored before any native
                                // call, so each effect id is added at most once.
                                for (EffectItem item : adapter.effects) {
                                    if (item.effectId == effectId) {
                                        return;
                                    }
                                }
                                // Make changes to allow the backend to process the effect
                                JNIHelper.addEffect(((ElapsedTimer.PanelCallback) EffectPanel.this.callback).owner.trackId, effectId);

                                EffectItem item = new EffectItem(effectId, name, 1, hasTimeLimit);
                                for (EffectDialog.EffectParam param : item.params.effects) {
                                    // The starting slider position is the default value mapped
                                    // from the parameter's range onto 0..100 and truncated to int.
                                    // Each default is also sent to the native side, so the engine
                                    // starts with the values the sliders show.
                                    param.index = (int) EffectDialog.scaleValue(param.value, param.minValue, param.maxValue, 0.f, 100.f);
                                    JNIHelper.effectParamChanged(((ElapsedTimer.PanelCallback) EffectPanel.this.callback).owner.trackId, effectId, param.id, param.value);
                                }
                                // Trial effects are removed again after one minute
                                if (!EffectPanel.this.demoMode && hasTimeLimit) {
                                    // The task is stored on the item so removeEffect can cancel it
                                    // if the user removes the effect first.
                                    item.pendingTask = new DemoTimeoutTask(item, EffectPanel.this);
                                    item.handler.postDelayed(item.pendingTask, 60000L);
                                }
                                adapter.effects.add(item);
                                adapter.notifyDataSetChanged();

                                // Move the add button back to the end of the list
                                adapter.removeEffectById(-1);
                                EffectItem buttonItem = new EffectItem(-1, "", 0, false);
                                adapter.effects.add(buttonItem);
                                adapter.notifyDataSetChanged();

                                adapter.notifyDataSetChanged();
                            }
                        };
                        // EffectDialog gets demoMode and muted from the panel and reports the
                        // chosen effect through listener's onEffectSelected.
                        new EffectDialog(context, listener, EffectPanel.this.demoMode, EffectPanel.this.muted);
                    }
                });
            }
        }

        public class EffectViewHolder extends RecyclerView.ViewHolder {
            /**
             * Set in onBindViewHolder and read at click time, so clicks act on whatever item the
             * recycled holder currently shows.
             */
            public EffectItem boundItem;
            public ImageButton imageView;
            public TextView nameView;
            public ImageButton closeButton;
            public TextView tryView;

            public EffectViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.effect_item_image);
                nameView = view.findViewById(R.id.effect_item_name);
                closeButton = view.findViewById(R.id.effect_item_close_btn);
                tryView = view.findViewById(R.id.effect_item_try);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // removeEffect also cancels a pending trial timeout and removes the effect
                        // from the native track.
                        getPanel().removeEffect(boundItem);
                    }
                });

                view.setOnClickListener(new EffectItemClickListener(this, EffectAdapter.this));
            }

            public class EffectItemClickListener implements View.OnClickListener {
                public final EffectViewHolder viewHolder;

                public EffectItemClickListener(EffectViewHolder holder, EffectAdapter adapter) {
                    this.viewHolder = holder;
                }

                @Override
                public void onClick(View v) {
                    // Opens the slider dialog for the bound item; ChangeListener carries this
                    // listener so the dialog can reach back to the holder and its effect id.
                    EffectItem item = viewHolder.boundItem;
                    // The item's own parameter list is passed, so slider changes update the item's
                    // stored parameters directly.
                    new EffectChangerDialog(viewHolder.getAdapter().getPanel().context, item.effectId, item.params.effects, new ChangeListener(this));
                }

                /**
                 * Gives EffectChangerDialog a path to the effect's view holder through
                 * itemListener.viewHolder; it has no methods of its own.
                 */
                public class ChangeListener implements EffectChangerDialog.EffectChangeListener {
                    public final EffectItemClickListener itemListener;

                    public ChangeListener(EffectItemClickListener itemListener) {
                        this.itemListener = itemListener;
                    }
                }
            }

            final EffectAdapter getAdapter() {
                return EffectAdapter.this;
            }
        }
    }

    // The current context, or parent activity
    public final Context context;
    // The view used by the activity for the panel
    public View rootView;
    // Adapter holding the effects shown in the panel
    public EffectAdapter adapter;
    // Callback that'll help update the state of things
    // regarding the rest of the app
    public final EffectCallback callback;
    /**
     * When true, no trial timeouts are scheduled and tryView is left alone; it is also handed to
     * EffectDialog.
     */
    public boolean demoMode = false;
    /**
     * Only passed on to EffectDialog when the add button is clicked.
     */
    public boolean muted = false;

    // Sets up the UI of the panel
    public EffectPanel(Context context, EffectCallback callback) {
        this.context = context;
        this.callback = callback;
        // Inflated with no parent, so this class does not attach rootView to any view.
        this.rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.effect_lay, null);

        RecyclerView recyclerView = this.rootView.findViewById(R.id.effect_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new EffectAdapter();
        recyclerView.setAdapter(adapter);

        // The list starts with only the add button.
        adapter.effects.add(new EffectItem(-1, "", 0, false));
    }

    // Remove the effect specified in the argument from
    // the list, provided that it is registered.
    public void removeEffect(EffectItem item) {
        // Cancelling first stops a pending DemoTimeoutTask from later removing an effect that is
        // gone and showing its dialog.
        if (item.pendingTask != null) {
            Runnable pendingTask = item.pendingTask;
            Handler handler = item.handler;
            handler.removeCallbacks(pendingTask);
        }
        adapter.removeEffectById(item.effectId);
        // The cast requires an ElapsedTimer.PanelCallback, whose owner's trackId names the native
        // track.
        JNIHelper.removeEffect(((ElapsedTimer.PanelCallback) callback).owner.trackId, item.effectId);
    }
}
