/*
 * Replays a queued billing request: it calls querySkus on the PendingQuery's manager and passes
 * the listener stored with that query.
 */
package app.effects;

public class PlaybackRunnable implements Runnable
{
    public final BillingManager.PendingQuery target;

    public PlaybackRunnable(BillingManager.PendingQuery target)
    {
        this.target = target;
    }

    @Override
    public void run()
    {
        BillingManager.PendingQuery holder = target;

        holder.manager.querySkus(holder.listener);
    }
}
