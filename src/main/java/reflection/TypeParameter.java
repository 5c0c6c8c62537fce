/*
 * A type parameter that is both Nameable and Annotated; declares nothing further.
 */
package reflection;

public interface TypeParameter<T> extends Nameable, Annotated {
}
