/*
 * Character equality with an optional case-insensitive mode built on JDK case mapping.
 */
package app.text;

class CharsEqualKt extends CharKt {
    public static final boolean charsEqual(char c1, char c2, boolean ignoreCase) {
        if (c1 == c2) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(c1);
        char upperCase2 = Character.toUpperCase(c2);
        // The lower-of-upper check catches pairs whose uppercase forms differ but fold to the same
        // lowercase.
        if (upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2)) {
            return true;
        }
        return false;
    }
}
