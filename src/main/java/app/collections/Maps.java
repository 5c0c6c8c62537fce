/*
 * Static map helpers that forward to MapFactory, except mapCapacity, which goes to MapCapacities;
 * each result is returned unchanged.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

import app.functional.Pair;

public final class Maps extends MapsBase {
   public static Map toMap(Iterable $this$toMap) {
      return MapFactory.toMap($this$toMap);
   }

   /**
    * With varargs, passing no pairs gives an empty Pair[]. hashMapOf takes its pairs the same way.
    */
   public static Map mapOf(Pair... pairs) {
      return MapFactory.mapOf(pairs);
   }

   public static Map toMutableMap(Map $this$toMutableMap) {
      return MapFactory.toMutableMap($this$toMutableMap);
   }

   public static int mapCapacity(int expectedSize) {
      return MapCapacities.mapCapacity(expectedSize);
   }

   public static Map unmodifiableMap(Map $this$unmodifiableMap) {
      return MapFactory.unmodifiableMap($this$unmodifiableMap);
   }

   public static Map mutableMapOf() {
      return MapFactory.mutableMapOf();
   }

   public static HashMap hashMapOf(Pair... pairs) {
      return MapFactory.hashMapOf(pairs);
   }
}
