/*
 * Owns a Signal and delivers each value synchronously, on the calling thread, to its listeners in
 * the order they were added.
 */
package signals;

/** The side of a {@link Signal} that posts values. */
public class MutableSignal<T> {
    private final Signal<T> signal = new Signal<T>();

    /** Hands the value to every listener. */
    public void post(T value) {
        // This iterates a snapshot of the copy-on-write list, so a listener added during a post
        // does not receive the value being delivered.
        for (Signal.Listener<T> listener : signal.listeners) {
            listener.onSignal(value);
        }
    }

    public Signal<T> asSignal() {
        return signal;
    }
}
