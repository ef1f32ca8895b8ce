/*
 * Callback taking one value of type T, used to deliver broadcast results.
 */
package valretra.core.broadcast;

public interface CommonReceiver<T> {

    void onReceive(T item);
}
