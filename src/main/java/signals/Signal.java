/*
 * The read-only side of a signal: listeners can be added but never removed, and posting is left to
 * MutableSignal.
 */
package signals;

import java.util.concurrent.CopyOnWriteArrayList;

/** A value stream that listeners can follow. */
public class Signal<T> {
    public interface Listener<T> {
        void onSignal(T value);
    }

    /**
     * The list is package-private so MutableSignal can iterate it. Adding the same listener twice
     * means it is called twice for each value.
     */
    final CopyOnWriteArrayList<Listener<T>> listeners = new CopyOnWriteArrayList<Listener<T>>();

    public void addListener(Listener<T> listener) {
        listeners.add(listener);
    }
}
