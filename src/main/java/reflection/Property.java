package reflection;

import db.d_2;

public interface Property<T, V> extends Invocable<V>, d_2<T, V> {

    /**
     * Returns the value of the property for the given object.
     */
    V get(T instance);

    /**
     * Returns the accessor that reads this property's value.
     */
    PropertyAccessor<T, V> getGetter();

    /**
     * Accessor for a Property, typed on the same T and V.
     */
    public interface PropertyAccessor<T, V> extends Declaration, d_2<T, V> {

    }
}
