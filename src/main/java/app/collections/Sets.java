/*
 * Forwards emptySet and setOf to SetFactory and returns their results unchanged.
 */
package app.collections;

import java.util.Set;

public final class Sets extends SetsBase {
   public static Set emptySet() {
      return SetFactory.emptySet();
   }

   public static Set setOf(Object... elements) {
      return SetFactory.setOf(elements);
   }
}
