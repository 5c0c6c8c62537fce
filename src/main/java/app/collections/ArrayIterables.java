/*
 * Static array helpers that hold no state. Each method passes its arguments, in the same order, to
 * a static method of either the superclass SimpleRtspClient or ArrayCopies, and returns that
 * result unchanged. Element access, search, conversion and joining go to SimpleRtspClient, while
 * copying, filling, boxing and asList go to ArrayCopies. Any handling of bad indices, empty arrays
 * or null therefore happens in those classes, not here.
 */
package app.collections;

import java.util.List;

import app.functions.Function1;
import app.ranges.IntRange;

public final class ArrayIterables extends SimpleRtspClient {
   /**
    * Qualifying the call with SimpleRtspClient keeps it on the superclass method rather than on
    * this class's own static first of the same name.
    */
   public static Object first(Object[] $this$first) {
      return SimpleRtspClient.first($this$first);
   }

   /**
    * Returns whatever ArrayCopies.copyOf gives for the same array and newSize; no size check is
    * made at this layer.
    */
   public static int[] copyOf(int[] $this$copyOf, int newSize) {
      return ArrayCopies.copyOf($this$copyOf, newSize);
   }

   /**
    * This is the seven-argument Object[] form. mask and marker pass through untouched, so only
    * ArrayCopies.copyInto gives them meaning.
    */
   public static Object[] copyInto(
      Object[] $this$copyInto,
      Object[] destination,
      int destinationOffset,
      int startIndex,
      int endIndex,
      int mask,
      Object marker
   ) {
      return ArrayCopies.copyInto($this$copyInto, destination, destinationOffset, startIndex, endIndex, mask, marker);
   }

   public static int[] plus(int[] $this$plus, int[] elements) {
      return ArrayCopies.plus($this$plus, elements);
   }

   public static Double[] boxed(double[] $this$toTypedArray) {
      return ArrayCopies.boxed($this$toTypedArray);
   }

   public static double last(double[] $this$last) {
      return SimpleRtspClient.last($this$last);
   }

   public static byte[] copyOfRange(byte[] $this$copyOfRange, int fromIndex, int toIndex) {
      return ArrayCopies.copyOfRange($this$copyOfRange, fromIndex, toIndex);
   }

   public static Object single(Object[] $this$single) {
      return SimpleRtspClient.single($this$single);
   }

   public static boolean contains(Object[] $this$contains, Object element) {
      return SimpleRtspClient.contains($this$contains, element);
   }


   public static Double max(Double[] $this$max) {
      return SimpleRtspClient.max($this$max);
   }

   /**
    * This five-argument byte[] overload differs from copyIntoRange, which also takes mask and
    * marker. Java picks among the copyInto forms by argument count and types.
    */
   public static byte[] copyInto(byte[] $this$copyInto, byte[] destination, int destinationOffset, int startIndex, int endIndex) {
      return ArrayCopies.copyInto($this$copyInto, destination, destinationOffset, startIndex, endIndex);
   }

   public static void fill(Object[] $this$fill, Object element, int fromIndex, int toIndex) {
      ArrayCopies.fill($this$fill, element, fromIndex, toIndex);
   }

   public static List asList(Object[] $this$asList) {
      return ArrayCopies.asList($this$asList);
   }

   public static Iterable asIterable(Object[] $this$asIterable) {
      return SimpleRtspClient.asIterable($this$asIterable);
   }



   public static IntRange indices(Object[] $this$indices) {
      return SimpleRtspClient.indices($this$indices);
   }

   public static Object[] reversedArray(Object[] $this$reversedArray) {
      return SimpleRtspClient.reversedArray($this$reversedArray);
   }

   /**
    * This is the char[] overload of first. A char[] argument binds here rather than to
    * first(Object[]), because a primitive array is not an Object[].
    */
   public static char first(char[] $this$first) {
      return SimpleRtspClient.first($this$first);
   }

   public static List toList(Object[] $this$toList) {
      return SimpleRtspClient.toList($this$toList);
   }

   public static int size(Object[] $this$size) {
      return SimpleRtspClient.size($this$size);
   }

   public static int indexOf(Object[] $this$indexOf, Object element) {
      return SimpleRtspClient.indexOf($this$indexOf, element);
   }

   /**
    * This is the long[] overload of toList. As with first, a primitive array cannot reach the
    * Object[] form.
    */
   public static List toList(long[] $this$toList) {
      return SimpleRtspClient.toList($this$toList);
   }

   /**
    * Takes the same arguments as fill plus mask and marker, all handed to ArrayCopies.fillRange in
    * order.
    */
   public static void fillRange(
      Object[] $this$fill, Object element, int fromIndex, int toIndex, int mask, Object marker
   ) {
      ArrayCopies.fillRange($this$fill, element, fromIndex, toIndex, mask, marker);
   }

   /**
    * All nine arguments, including transform, mask and marker, go to SimpleRtspClient.joinToString
    * unchanged. No defaults are filled in here.
    */
   public static String joinToString(
      Object[] $this$joinToString,
      CharSequence separator,
      CharSequence prefix,
      CharSequence postfix,
      int limit,
      CharSequence truncated,
      Function1 transform,
      int mask,
      Object marker
   ) {
      return SimpleRtspClient.joinToString($this$joinToString, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }

   public static byte[] copyIntoRange(
      byte[] $this$copyInto,
      byte[] destination,
      int destinationOffset,
      int startIndex,
      int endIndex,
      int mask,
      Object marker
   ) {
      return ArrayCopies.copyIntoRange($this$copyInto, destination, destinationOffset, startIndex, endIndex, mask, marker);
   }

   public static List toMutableList(Object[] $this$toMutableList) {
      return SimpleRtspClient.toMutableList($this$toMutableList);
   }

   public static Object random(Object[] $this$random) {
      return SimpleRtspClient.random($this$random);
   }
}
