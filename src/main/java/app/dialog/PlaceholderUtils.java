/*
 * Declares a final class with no fields or methods of its own.
 */
package app.dialog;

public final class PlaceholderUtils {
}
