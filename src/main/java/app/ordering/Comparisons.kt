/*
 * Null-tolerant comparison helpers; naturalOrder reuses AscendingOrder through an unchecked cast.
 */
@file:JvmName("Comparisons")

package app.ordering

@Suppress("UNCHECKED_CAST")
internal fun <T : Comparable<*>> compareNullsFirst(a: T?, b: T?): Int = when {
  // Identical references, including two nulls, compare equal.
  a === b -> 0
  a == null -> -1
  b == null -> 1
  else -> (a as Comparable<Any>).compareTo(b)
}

@Suppress("UNCHECKED_CAST")
internal fun <T : Comparable<T>> naturalOrder(): Comparator<T> =
    AscendingOrder as Comparator<T>
