/*
 * Exposes the ranges of a match as a RangeList.
 */
package app.text;

public interface MatchSequence {
    RangeList getRanges();
}
