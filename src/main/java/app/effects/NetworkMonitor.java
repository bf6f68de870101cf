/*
 * Tracks whether a network is connected by listening for connectivity broadcasts, with the
 * receiver registered as soon as the object is built. Each broadcast updates the public connected
 * flag, and a connected network triggers a fresh BillingManager SKU query with no listener.
 */
package app.effects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor
{
    public final Context context;
    public final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Uses the monitor's stored context rather than the one passed to onReceive; if the
            // service is missing, isConnected stays false.
            ConnectivityManager cm = (ConnectivityManager) NetworkMonitor.this.context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;

            //Detect if network is connected or not
            if (cm != null)
            {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnected();

                // The flag is set here and again in the branch below, so even when the manager is
                // null the else branch still clears it.
                NetworkMonitor.this.connected = isConnected;
            }

            if (isConnected)
            {
                //Network is connected, query in-app purchases again
                NetworkMonitor.this.connected = true;
                BillingManager manager = BillingManager.getInstance(context);
                manager.querySkus(null);
            }
            else
            {
                NetworkMonitor.this.connected = false;
            }

        }
    };

    public boolean connected = false;

    public NetworkMonitor(Context context)
    {
        this.context = context;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
