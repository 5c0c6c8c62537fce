/*
 * Converts between primitive boolean and Object. Boxing uses autoboxing. Unboxing treats null as
 * false and rejects any non-Boolean value with a ClassCastException that names the offending
 * class.
 */
package app.script;

public final class BooleanConverter {
    public static Object boxBoolean(boolean value) {
        return value;
    }

    public static boolean unboxBoolean(Object value) {
        if (value == null) {
            return false;
        } else if (!(value instanceof Boolean)) {
            throw new ClassCastException(value.getClass().getName() + " can not be converted to boolean");
        } else {
            return (boolean)value;
        }
    }
}
