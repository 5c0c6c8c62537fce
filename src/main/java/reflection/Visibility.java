/*
 * The four visibility levels a Callable reports through getVisibility.
 */
package reflection;

public enum Visibility {

    PUBLIC,
    PROTECTED,

    INTERNAL,
    PRIVATE;
}
