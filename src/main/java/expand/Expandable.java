/*
 * Marks a type that reports whether it can currently be expanded.
 */
package expand;

public interface Expandable {
    boolean isExpandable();
}
