/*
 * Character helpers for radix validation, a whitespace test that combines two JDK definitions, and
 * digit parsing.
 */
package app.text;

import ranges.IntRange;

class CharKt {
    public static int checkRadix(int radix) {
        if (!new IntRange(2, 36).contains(radix)) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
        return radix;
    }

    public static final boolean isSpaceOrWhitespace(char $this$isSpaceOrWhitespace) {
        // Also true for characters such as the U+00A0 no-break space, which isSpaceChar accepts
        // but isWhitespace rejects.
        return Character.isWhitespace($this$isSpaceOrWhitespace) || Character.isSpaceChar($this$isSpaceOrWhitespace);
    }

    public static final int digitOf(char $this$digitOf, int radix) {
        // Returns -1 when the character is not a digit in that radix, e.g. 'g' with radix 16.
        return Character.digit((int) $this$digitOf, radix);
    }
}
