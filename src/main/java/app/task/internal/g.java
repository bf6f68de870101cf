package app.task.internal;

/**
 * A task whose result the queued listeners are told about.
 *
 * @param <TResult> The type of the task's result.
 */
public abstract class g<TResult> {
}
