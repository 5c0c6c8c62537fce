/*
 * Static entry points that hand each call unchanged to Comparisons; no logic or state lives here.
 */
package app.ordering;

import java.util.Comparator;

public final class Comparators extends ComparatorBase {

  public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
    return Comparisons.naturalOrder();
  }

  public static <T extends Comparable> int compareNullsFirst(T thisComparable, T that) {
    return Comparisons.compareNullsFirst(thisComparable, that);
  }

}
