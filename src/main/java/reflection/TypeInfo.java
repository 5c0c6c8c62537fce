/*
 * A type description that carries annotations; declares nothing further.
 */
package reflection;

public interface TypeInfo extends Annotated {

}
