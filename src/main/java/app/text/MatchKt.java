/*
 * Regex match helpers that wrap a full-input match as a MatchSequence and turn a group's offsets
 * into an IntRange.
 */
package app.text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import ranges.IntRange;
import ranges.Ranges;

public final class MatchKt {
    public static final MatchSequence matchSequence(Matcher $this$matchSequence, CharSequence input) {
        return createMatchSequence($this$matchSequence, input);
    }

    private static final MatchSequence createMatchSequence(Matcher $this$createMatchSequence, CharSequence input) {
        // matches() requires the whole input to match and changes the matcher's state; on failure
        // this returns null.
        if (!$this$createMatchSequence.matches()) {
            return null;
        }
        return new WaypointData($this$createMatchSequence, input);
    }

    public static final IntRange groupRange(MatchResult $this$groupRange, int group) {
        return toRange($this$groupRange, group);
    }

    private static final IntRange toRange(MatchResult $this$toRange, int group) {
        // A group that took no part in the match gives a start and end of -1.
        return Ranges.until($this$toRange.start(group), $this$toRange.end(group));
    }
}
