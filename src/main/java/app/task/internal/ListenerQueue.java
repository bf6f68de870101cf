package app.task.internal;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A simple thread safe {@link OnCompleteListener} queue that allows polling and draining.
 * 
 * <p>If listeners are queued, {@link #drainListeners} triggers the listeners
 * in the queue. Listeners that are queued while the queue is being drained are
 * guaranteed to run after all the previously queued listeners.
 *
 * @param <TResult> The type of result provided by the task associated
 *                  with the queue.
 */
public final class ListenerQueue<TResult> {
    /**
     * Single monitor for both the draining flag and the queue; every read or write of either
     * happens inside synchronized blocks on it.
     */
    public final Object lock = new Object();
    @GuardedBy("mLock") public boolean draining;
    @GuardedBy("mLock") public Queue<OnCompleteListener<TResult>> listeners;

    public final void addListener(OnCompleteListener<TResult> listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayDeque<>();
            }

            listeners.add(listener);
        }
    }

    public final void drainListeners(Task<TResult> task) {
        synchronized (lock) {
            // A drain already running on another thread will pick up newly added listeners, so a
            // second caller returns at once instead of running them out of order.
            if (listeners == null || draining) {
                return;
            }
            draining = true;
        }

        // The lock is released before each listener runs, so a listener may add more listeners
        // without deadlocking; they run after the ones already queued.
        while (true) {
            OnCompleteListener<TResult> listener;
            synchronized (lock) {
                listener = listeners.poll();
                if (listener == null) {
                    // Cleared under the same lock as the empty poll, so an add that races with the
                    // end of a drain is seen by the next drainListeners call.
                    draining = false;
                    return;
                }
            }
            listener.onComplete(task);
        }
    }
}
