/*
 * Static list and iterable helpers with no state of their own. Every method forwards its arguments
 * in order to one static method and returns that result unchanged. Most calls go to the superclass
 * MessageData. listOf-style construction, binarySearch, unmodifiable, getIndices, size and reset
 * go to RawMessageData. last, single, addAll, removeAll and removeIf go to UrlTypes, and sort and
 * sortWith go to RtspSession. Single calls reach BaseList, SegmentEncoder, ReversedViews and
 * Iterables.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import app.functions.Function1;
import app.ranges.IntRange;
import app.sequences.Sequence;

public final class ListUtils extends MessageData {
   /**
    * Qualifying the call with MessageData makes it target the superclass method, not this class's
    * static of the same name.
    */
   public static Set toSet(Iterable $this$toSet) {
      return MessageData.toSet($this$toSet);
   }

   public static Object first(List $this$first) {
      return MessageData.first($this$first);
   }

   public static void reverse(List $this$reverse) {
      BaseList.reverse($this$reverse);
   }

   /**
    * With varargs, a call with no arguments passes an empty array. A lone Object[] argument is
    * passed as the array itself, not as one element.
    */
   public static List listOfNotNull(Object... elements) {
      return RawMessageData.listOfNotNull(elements);
   }

   /**
    * fromIndex, toIndex, mask and marker go straight to RawMessageData.binarySearch, with no range
    * check at this layer.
    */
   public static int binarySearch(List $this$binarySearch, Comparable element, int fromIndex, int toIndex, int mask, Object marker) {
      return RawMessageData.binarySearch($this$binarySearch, element, fromIndex, toIndex, mask, marker);
   }

   /**
    * The same varargs rules as in listOfNotNull apply to listOf, mutableListOf and arrayListOf.
    */
   public static List listOf(Object... elements) {
      return RawMessageData.listOf(elements);
   }

   public static List mutableListOf(Object... elements) {
      return RawMessageData.mutableListOf(elements);
   }

   public static List unmodifiable(List $this$unmodifiable) {
      return RawMessageData.unmodifiable($this$unmodifiable);
   }

   public static Sequence asSequence(Iterable $this$asSequence) {
      return MessageData.asSequence($this$asSequence);
   }

   /**
    * Returns the Appendable that MessageData.joinTo returns; the buffer and all formatting
    * arguments are passed on untouched.
    */
   public static Appendable joinTo(
      Iterable $this$joinTo,
      Appendable buffer,
      CharSequence separator,
      CharSequence prefix,
      CharSequence postfix,
      int limit,
      CharSequence truncated,
      Function1 transform,
      int mask,
      Object marker
   ) {
      return MessageData.joinTo($this$joinTo, buffer, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }

   public static Object last(List $this$last) {
      // Unlike first, the methods last and single are answered by UrlTypes, while lastOrNull and
      // singleOrNull go to MessageData.
      return UrlTypes.last($this$last);
   }

   public static List emptyList() {
      return RawMessageData.emptyList();
   }


   public static Object single(List $this$single) {
      return UrlTypes.single($this$single);
   }


   /**
    * This is the Iterable counterpart of ArrayIterables.joinToString and takes the same
    * nine-argument shape.
    */
   public static String joinToString(
      Iterable $this$joinToString,
      CharSequence separator,
      CharSequence prefix,
      CharSequence postfix,
      int limit,
      CharSequence truncated,
      Function1 transform,
      int mask,
      Object marker
   ) {
      return MessageData.joinToString($this$joinToString, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }

   public static ArrayList arrayListOf(Object... elements) {
      return RawMessageData.arrayListOf(elements);
   }

   /**
    * Accepts any Collection, not only a List, and returns the IntRange built by
    * RawMessageData.getIndices.
    */
   public static IntRange getIndices(Collection $this$indices) {
      return RawMessageData.getIndices($this$indices);
   }

   public static Object lastOrNull(List $this$lastOrNull) {
      return MessageData.lastOrNull($this$lastOrNull);
   }


   public static Object singleOrNull(List $this$singleOrNull) {
      return MessageData.singleOrNull($this$singleOrNull);
   }

   public static List singletonList(Object element) {
      return SegmentEncoder.singletonList(element);
   }

   /**
    * sort and sortWith both go to RtspSession and return nothing, whereas sortedWith returns a
    * list from MessageData.
    */
   public static void sort(List $this$sort) {
      RtspSession.sort($this$sort);
   }


   public static List chunked(Iterable $this$chunked, int size) {
      return MessageData.chunked($this$chunked, size);
   }

   public static Comparable min(Iterable $this$min) {
      return MessageData.min($this$min);
   }

   public static Comparable max(Iterable $this$max) {
      return MessageData.max($this$max);
   }

   public static List plus(Collection $this$plus, Iterable elements) {
      return MessageData.plus($this$plus, elements);
   }

   public static List minus(Collection $this$minus, Object element) {
      return MessageData.minus($this$minus, element);
   }

   public static List toList(Iterable $this$toList) {
      return MessageData.toList($this$toList);
   }

   public static void sortWith(List $this$sortWith, Comparator comparator) {
      RtspSession.sortWith($this$sortWith, comparator);
   }

   public static Object random(Iterable $this$random) {
      return MessageData.random($this$random);
   }

   /**
    * Goes to ReversedViews rather than MessageData and returns the list that class builds for the
    * argument.
    */
   public static List reversed(List $this$reversed) {
      return ReversedViews.reversed($this$reversed);
   }

   public static List drop(List $this$drop, int n) {
      return MessageData.drop($this$drop, n);
   }

   public static boolean addAll(Collection $this$addAll, Iterable elements) {
      return UrlTypes.addAll($this$addAll, elements);
   }

   public static List sortedWith(Iterable $this$sortedWith, Comparator comparator) {
      return MessageData.sortedWith($this$sortedWith, comparator);
   }

   public static List take(Iterable $this$take, int n) {
      return MessageData.take($this$take, n);
   }

   /**
    * Unlike addAll, this takes its elements as an Object[] rather than an Iterable, and it returns
    * the boolean from UrlTypes.
    */
   public static boolean removeAll(Collection $this$removeAll, Object[] elements) {
      return UrlTypes.removeAll($this$removeAll, elements);
   }

   public static List slice(List $this$slice, int indices) {
      return MessageData.slice($this$slice, indices);
   }

   public static double sum(Iterable $this$sum) {
      return MessageData.sum($this$sum);
   }


   public static Object firstOrNull(List $this$firstOrNull) {
      return MessageData.firstOrNull($this$firstOrNull);
   }

   public static int size(List $this$size) {
      return RawMessageData.size($this$size);
   }

   /**
    * Takes no arguments and returns nothing; it acts only through RawMessageData.reset.
    */
   public static void reset() {
      RawMessageData.reset();
   }


   public static boolean removeIf(List $this$removeIf, Function1 predicate) {
      return UrlTypes.removeIf($this$removeIf, predicate);
   }

   public static List distinct(Iterable $this$distinct) {
      return MessageData.distinct($this$distinct);
   }

   public static double[] toDoubleArray(Collection $this$toDoubleArray) {
      return MessageData.toDoubleArray($this$toDoubleArray);
   }

   public static int[] toIntArray(Collection $this$toIntArray) {
      return MessageData.toIntArray($this$toIntArray);
   }

   public static boolean contains(Iterable $this$contains, Object element) {
      return MessageData.contains($this$contains, element);
   }

   public static List filterNotNull(Iterable $this$filterNotNull) {
      return MessageData.filterNotNull($this$filterNotNull);
   }

   /**
    * Returns an int, the type Iterables.elementAt yields for the given index.
    */
   public static int elementAt(Iterable $this$elementAt, int index) {
      return Iterables.elementAt($this$elementAt, index);
   }

   public static long[] toLongArray(Collection $this$toLongArray) {
      return MessageData.toLongArray($this$toLongArray);
   }

   public static List toMutableList(Collection $this$toMutableList) {
      return MessageData.toMutableList($this$toMutableList);
   }
}
