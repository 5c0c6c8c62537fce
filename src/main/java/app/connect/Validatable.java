/*
 * Declares a single check reporting whether an object holds valid state.
 */
package app.connect;

public interface Validatable {

    boolean isValid();

}
