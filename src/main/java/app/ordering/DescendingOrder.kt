/*
 * Reverse natural-order comparator; reversed() returns the AscendingOrder singleton.
 */
package app.ordering

internal object DescendingOrder : Comparator<Comparable<Any>> {
  override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)

  override fun reversed(): Comparator<Comparable<Any>> = AscendingOrder
}
