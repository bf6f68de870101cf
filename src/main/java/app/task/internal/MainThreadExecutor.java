/*
 * Runs each runnable later on the main thread by posting it to a handler created with the main
 * looper, so execute returns first.
 */
package app.task.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executes runnable on the main thread.
 */
public final class MainThreadExecutor implements Executor {
    public final Handler mainHandler = new c.d.b.a.h.h.a_2(Looper.getMainLooper());

    @Override
    public final void execute(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
