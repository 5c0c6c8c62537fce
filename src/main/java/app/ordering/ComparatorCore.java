package app.ordering;

/**
 * Adds nothing. It passes Comparisons down to ComparatorBase.
 */
class ComparatorCore extends Comparisons {

}
