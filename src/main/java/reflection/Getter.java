/*
 * Adds a no-argument get() that returns the value to Invocable.
 */
package reflection;

import db.l_2;

public interface Getter<V> extends Invocable<V>, l_2<V> {

    V get();
}
