/*
 * Adds external, infix, inline and operator flags to Callable and redeclares isSuspend.
 */
package reflection;

public interface Declaration<R> extends Callable<R>, sa.v_2<R> {

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
