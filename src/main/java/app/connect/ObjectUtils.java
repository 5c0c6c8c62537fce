package app.connect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Null-tolerant equality and hashing helpers, plus a toString builder.
 */
public final class ObjectUtils {

    /**
     * Helper class to simplify implementations of {@link Object#toString()}.
     */
    public final static class ToStringHelper {
        private final Object object;
        private final List<String> values;

        /** Constructor to be used by outer ObjectUtils class only. **/
        ToStringHelper(Object classObject) {
            // Only the object's class name is used, never its fields.
            Preconditions.checkNotNullReference(classObject);
            object = classObject;
            values = new ArrayList<>();
        }

        /**
         * Add a name-value pair
         */
        public ToStringHelper add(String name, Object value) {
            List<String> list = values;
            Preconditions.checkNotNullReference(name);
            // A null value prints as "null". The name must not be null.
            String vString = String.valueOf(value);
            // Capacity is exact. For example, "id" with 42 gives 2 + 1 + 2 = 5 chars, "id=42".
            list.add(new StringBuilder(name.length() + 1 + vString.length()).append(name).append("=").append(vString).toString());
            return this;
        }

        @Override
        public String toString() {
            // Output looks like "Foo{a=1, b=2}", in insertion order. With no pairs added it is
            // "Foo{}".
            StringBuilder result = new StringBuilder(100).append(object.getClass().getSimpleName()).append('{');
            int valueCount = values.size();
            for (int i = 0; i < valueCount; i++) {
                result.append(values.get(i));
                if (i < valueCount - 1) {
                    result.append(", ");
                }
            }
            result.append('}');
            return result.toString();
        }
    }

    public static int hashCode(Object... values) {
        // Order matters and null elements hash as 0.
        return Arrays.hashCode(values);
    }

    public static boolean equal(Object a, Object b) {
        // True when both are null or are the same reference. Otherwise it delegates to
        // a.equals(b).
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Creates an instance of {@link ToStringHelper}.
     * <p>
     * This is helpful for implementing {@link Object#toString()}.
     * </p>
     *
     * @param self the object to generate the string for (typically <i>this</i>), used only for its class name
     */
    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self);
    }
}
