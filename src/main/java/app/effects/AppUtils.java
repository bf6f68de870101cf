package app.effects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import app.effects.model.SkuRecord;

import io.realm.Realm;

import org.json.JSONException;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static helpers shared by activities and listeners; every field here is process-wide state.
 */
public class AppUtils {
    // True once the Pro purchase is known; unlocks demo effects, MP3 export and removes ads
    public static boolean enabled = false;
    /**
     * Last id handed out by nextId; it starts at 0, so the first id is 1.
     */
    public static int lastId = 0;

    // Ids for the native tracks; 78962 is the monitor track's fixed id, far above these
    public static synchronized int nextId() {
        // Synchronized so callers on different threads never get the same id.
        return ++lastId;
    }

    /**
     * Depth first, because File.delete fails on a directory that still has entries. listFiles is
     * null for a plain file, which is then just deleted.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // A timer that runs tick on the activity's UI thread once a second, the first time in a second
    public static Timer everySecond(final Activity activity, final Runnable tick) {
        // A java.util.Timer runs on its own non-daemon thread, and only cancelling the returned
        // timer ends it.
        Timer timer = new Timer();
        // At fixed rate, so late runs are caught up in quick succession and the tick count follows
        // wall time.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(tick);
            }
        }, 1000, 1000);
        return timer;
    }

    /**
     * A view not yet laid out has zero size and gives an empty Rect.
     */
    public static Rect getViewScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    // Offers the Pro upgrade; BUY starts the store's purchase flow for the stored SKU
    public static void showGoProDialog(final Context context) {
        // Values are copied out before close, because a Realm object can't be read after its Realm
        // is closed.
        Realm realm = Realm.getDefaultInstance();
        SkuRecord sku = realm.where(SkuRecord.class).findFirst();
        // No SKU is stored until the store has answered the SKU query
        final String skuJson = sku != null ? sku.getOriginalJson() : null;
        String price = sku != null ? " for " + sku.getPrice() : "";
        realm.close();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Go Pro");
        builder.setMessage("All effects without time limit, MP3 export and no ads" + price + ".");
        builder.setPositiveButton("BUY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (skuJson == null) {
                    Toast.makeText(context, "Store unavailable, try again later", Toast.LENGTH_SHORT).show();
                    return;
                }
                BillingManager manager = BillingManager.getInstance(context);
                try {
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setSkuDetails(new SkuDetails(skuJson)).build();
                    // The flow is launched on the billing manager's activity, not on the dialog's
                    // context.
                    manager.billingClient.launchBillingFlow(manager.activity, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.create().show();
    }
}
