/*
 * Subtype of Callable that adds no members of its own.
 */
package reflection;

public interface Invocable<V> extends Callable<V> {

}
