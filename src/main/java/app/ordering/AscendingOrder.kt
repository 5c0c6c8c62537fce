/*
 * Natural-order comparator whose reversed() hands back the DescendingOrder singleton.
 */
package app.ordering

internal object AscendingOrder : Comparator<Comparable<Any>> {
  override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)

  override fun reversed(): Comparator<Comparable<Any>> = DescendingOrder
}
