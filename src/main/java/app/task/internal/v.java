package app.task.internal;

/**
 * A listener that {@link ListenerQueue} runs with the finished task.
 *
 * @param <TResult> The type of the task's result.
 */
public interface v<TResult> {
    void a(g<TResult> task);
}
