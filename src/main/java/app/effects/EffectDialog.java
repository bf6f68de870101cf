/*
 * Builds and at once shows a dialog that lists audio effects in a vertical RecyclerView, and
 * reports the user's pick through EffectSelectListener. The constructor fills EffectListAdapter
 * with items, and each row's click handler reads the purchased flag and the listener back from the
 * enclosing EffectDialog. For unpurchased users a demo row opens a second dialog whose buttons
 * lead to DemoConfirmListener or ProPurchaseListener. Any other row reports its effect with demo
 * set to false and closes the list. Static helpers map an effect id to its name and row tint, and
 * rescale a value between ranges.
 */
package app.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlavo.livemickaraoke.R;

import java.util.ArrayList;

public class EffectDialog
{
    /**
     * Created and shown at the end of the constructor; row clicks and DemoConfirmListener dismiss
     * it after reporting a choice.
     */
    public final AlertDialog dialog;
    public final EffectSelectListener listener;
    public final Context context;
    /**
     * When true, demo rows select directly with no prompt, and onBindViewHolder leaves the demo
     * label as the layout set it.
     */
    public final boolean purchased;
    public final boolean lite;

    public final EffectListAdapter adapter;

    public EffectDialog(Context context, EffectSelectListener listener, boolean purchased, boolean lite)
    {
        this.listener = listener;
        this.context = context;
        this.purchased = purchased;
        this.lite = lite;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.effect_list_lay, null);

        RecyclerView recyclerView = layout.findViewById(R.id.effect_list_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new EffectListAdapter();

        //Effect ids 1230-1233 are always available, 1234-1236 are demo effects
        ArrayList<EffectItem> list = new ArrayList<>();
        list.add(new EffectItem(getEffectName(1230), 1230, false));
        list.add(new EffectItem(getEffectName(1231), 1231, false));
        list.add(new EffectItem(getEffectName(1232), 1232, false));
        list.add(new EffectItem(getEffectName(1233), 1233, false));

        // Demo rows are left out only for a lite build that has not been purchased; for example,
        // lite true and purchased false gives four rows, and every other combination gives seven.
        if (!lite || purchased)
        {
            list.add(new EffectItem(getEffectName(1234), 1234, true));
            list.add(new EffectItem(getEffectName(1235), 1235, true));
            list.add(new EffectItem(getEffectName(1236), 1236, true));
        }

        adapter.items.clear();
        adapter.items.addAll(list);
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);

        builder.setView(layout);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Picks the row tint for an effect id from colour resources, one per id from 1230 to 1236;
     * onBindViewHolder applies it as the icon tint.
     */
    public static int getEffectColor(int effect, Context context)
    {
        switch (effect)
        {
            case 1230:
                return context.getResources().getColor(R.color.equalizer_bg);
            case 1231:
                return context.getResources().getColor(R.color.reverb_bg);
            case 1232:
                return context.getResources().getColor(R.color.echo_bg);
            case 1233:
                return context.getResources().getColor(R.color.stereo_bg);
            case 1234:
                return context.getResources().getColor(R.color.compressor_bg);
            case 1235:
                return context.getResources().getColor(R.color.gate_bg);
            case 1236:
                return context.getResources().getColor(R.color.flanger_bg);
        }

        return effect;
    }

    /**
     * Maps an effect id to the label shown in the list and passed to the listener; an id outside
     * 1230-1236 gives an empty string.
     */
    public static String getEffectName(int effect)
    {
        switch (effect)
        {
            case 1230:
                return "Equalizer";
            case 1231:
                return "Reverb";
            case 1232:
                return "Echo";
            case 1233:
                return "Stereo Enhancer";
            case 1234:
                return "Compressor";
            case 1235:
                return "Gate";
            case 1236:
                return "Flanger";
            default:
                return "";
        }
    }

    /**
     * Maps value linearly from range A to range B, and either range may be given in descending
     * order. Each range is reduced to its min and max, the offset is measured from A's start end
     * and then placed from B's start end. Example: value 2 with A=(10,0) and B=(100,200) gives
     * rtl1 = 1, so res = (10-2)*100/10 = 80; rtl2 is 0, so the result is 100+80 = 180. A
     * zero-width range returns 0, and values outside A are extrapolated rather than clamped.
     */
    public static float scaleValue(float value, float startA, float endA, float startB, float endB)
    {
        float res = 0;

        if (startA == endA)
            return 0;

        if (startB == endB)
            return 0;

        float r1 = Math.min(startA, endA);
        float r2 = Math.max(startA, endA);
        float rtl1 = (r1 == startA ? 0 : 1);
        float t1 = r2 - r1;

        float r3 = Math.min(startB, endB);
        float r4 = Math.max(startB, endB);
        float rtl2 = (r3 == startB ? 0 : 1);
        float t2 = r4 - r3;

        res = (((value - r1) * t2) / t1);

        if (rtl1 == 1)
            res = (((r2 - value) * t2) / t1);

        // For a descending B the offset counts down from the larger end; for example, B=(200,100)
        // with an offset of 20 gives 180.
        if (rtl2 == 1)
            res = r4 - res;
        else
            res = r3 + res;

        return res;
    }

    /**
     * One list row: the display name, the effect id reported on selection, and whether the row is
     * a demo effect.
     */
    public static class EffectItem
    {
        public String name;
        public int effectId;
        public boolean demo;

        public EffectItem(String name, int effectId, boolean demo)
        {
            this.name = name;
            this.effectId = effectId;
            this.demo = demo;
        }
    }

    public static class EffectCategory
    {
        public ArrayList<EffectParam> effects = new ArrayList<>();

        public EffectCategory(int catId, String name)
        {

        }
    }

    public static class EffectParam
    {
        public String name;
        public int id, index;
        public float minValue, maxValue, value, defaultValue;

        /**
         * defaultValue keeps the starting value, so it stays available after value changes; index
         * is not set here and starts at 0.
         */
        public EffectParam(String name, int id, float minValue, float maxValue, float value)
        {
            this.name = name;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.value = value;
            this.defaultValue = value;
            this.id = id;
        }
    }

    /**
     * Non-static, so rows can reach the enclosing dialog's context, purchased flag and listener.
     */
    public class EffectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public ArrayList<EffectItem> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_list_item, parent, false);
            return new EffectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            EffectItem item = items.get(position);

            EffectViewHolder viewHolder = (EffectViewHolder) holder;
            // Stored on the holder so the click handler acts on whichever item the recycled view
            // currently shows.
            viewHolder.item = item;
            viewHolder.nameView.setText(item.name);
            viewHolder.icon.setImageTintList(ColorStateList.valueOf(getEffectColor(item.effectId, context)));

            // Only unpurchased users get the label toggled per row; for purchased users its
            // visibility stays as the layout defined it.
            if (!purchased)
                viewHolder.demoLabel.setVisibility(item.demo ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public class EffectViewHolder extends RecyclerView.ViewHolder
        {
            public ImageButton icon;
            public TextView nameView;
            public TextView demoLabel;

            public EffectItem item;

            public EffectViewHolder(View view)
            {
                super(view);

                icon = view.findViewById(R.id.effect_item_image);
                nameView = view.findViewById(R.id.effect_item_name);
                demoLabel = view.findViewById(R.id.effect_list_item_demo);

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        EffectDialog outer = getAdapter().getDialog();

                        if (!outer.purchased)
                        {
                            // A demo row for an unpurchased user stops here: the choice moves to
                            // the second dialog, and the list stays open until TRY DEMO is
                            // pressed.
                            if (item.demo)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(outer.context);
                                builder.setMessage("Demo effect will be available for 1 minute only, and can't be saved.");
                                builder.setTitle("Demo Effect");
                                builder.setPositiveButton("TRY DEMO", new DemoConfirmListener(outer, item));
                                builder.setNeutralButton("GO PRO", new ProPurchaseListener(outer));
                                builder.create().show();
                                return;
                            }
                        }

                        // Non-demo rows, or any row once purchased, report demo as false and close
                        // the list dialog.
                        outer.listener.onEffectSelected(item.effectId, item.name, false);
                        dialog.dismiss();
                    }
                });
            }

            private EffectListAdapter getAdapter()
            {
                return EffectListAdapter.this;
            }
        }

        private EffectDialog getDialog()
        {
            return EffectDialog.this;
        }
    }

    /**
     * Receives the chosen effect id and name; demo is true only when the call comes from the TRY
     * DEMO button.
     */
    public interface EffectSelectListener
    {
        void onEffectSelected(int effect, String name, boolean demo);
    }
}
