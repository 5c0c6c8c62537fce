/*
 * Declares a single readiness query that implementers answer with a boolean.
 */
package callbacks;

public interface FlagProvider {

    boolean isReady();
}
