package tasks;

/**
 * A piece of background work whose result of type T is still to come.
 */
public interface PendingTask<T> {
}
