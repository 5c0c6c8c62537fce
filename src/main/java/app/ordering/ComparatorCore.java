package app.ordering;

/**
 * Adds nothing. Comparisons is a Kotlin file facade, final, so Comparators calls it statically.
 */
class ComparatorCore {

}
