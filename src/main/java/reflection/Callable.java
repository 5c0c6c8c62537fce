/*
 * Something invocable by positional arguments or an argument map, also reporting its parameters,
 * return type, visibility and modifier flags.
 */
package reflection;

import java.util.List;
import java.util.Map;

public interface Callable<R> extends Annotated {

    R call(Object... args);

    R callBy(Map<Object, ? extends Object> args);

    List<Object> getParameters();

    TypeInfo getReturnType();

    List<Object> getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();
}
