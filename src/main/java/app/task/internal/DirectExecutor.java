package app.task.internal;

import java.util.concurrent.Executor;

/**
 * An executor that executes the runnable immediately.
 */
public final class DirectExecutor implements Executor {
    @Override
    public final void execute(Runnable runnable) {
        // Runs on the caller's thread, before execute returns.
        runnable.run();
    }
}
