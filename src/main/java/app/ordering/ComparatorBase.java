/*
 * Empty class whose only role is to place Comparators under ComparatorCore.
 */
package app.ordering;

class ComparatorBase extends ComparatorCore {
}
