/*
 * Joins Property and Invocable without adding members.
 */
package reflection;

public interface MemberProperty<T, V> extends Property<T, V>, Invocable<V> {
}
