/*
 * Public static facade over text helpers. Each method passes its arguments unchanged to a
 * same-named method in TextCore, TextJvm, TextBase, InfoPanel, MessageData or NativeCommand and
 * returns that result. The behaviour, including what the trailing int and Object arguments mean,
 * lives in those targets. Changing a signature here therefore means keeping it in step with its
 * target.
 */
package app.text;

import java.io.IOException;
import java.util.List;

import functions.Function1;

public final class TextKt extends TextBase {
    /**
     * TextCore decides how the delimiters, the boolean and the two ints are applied; nothing is
     * checked here.
     */
    public static List splitByStrings(CharSequence charSequence, String[] delimiters, boolean z, int i, int i2, Object obj) {
        return TextCore.splitByStrings(charSequence, delimiters, z, i, i2, obj);
    }

    public static String replaceText(String str, String str2, String str3, int i, Object obj) {
        return TextCore.replaceText(str, str2, str3, i, obj);
    }

    public static String replaceChar(String str, char c, String str2, int i, Object obj) {
        return TextCore.replaceChar(str, c, str2, i, obj);
    }

    public static String replaceCharFirst(String str, char c, String str2, int i, Object obj) {
        return TextCore.replaceCharFirst(str, c, str2, i, obj);
    }

    public static String replaceTextAll(String str, String str2, String str3, int i, Object obj) {
        return TextCore.replaceTextAll(str, str2, str3, i, obj);
    }

    /**
     * Like the other replace methods above, this goes to TextCore, so the case handling for each
     * variant is defined there.
     */
    public static String replaceIgnoringCase(String str, String str2, String str3, int i, Object obj) {
        return TextCore.replaceIgnoringCase(str, str2, str3, i, obj);
    }

    public static CharSequence trimText(CharSequence charSequence) {
        return TextCore.trimText(charSequence);
    }

    /**
     * Qualified with TextBase because this static method hides the inherited one of the same name.
     * An unqualified call would resolve to itself and recurse until the stack overflows.
     */
    public static String dropLastChars(String str, int i) {
        return TextBase.dropLastChars(str, i);
    }

    /**
     * Goes to InfoPanel rather than to a text class, as substringBeforeText does.
     */
    public static String toLowerText(String str) {
        return InfoPanel.toLowerText(str);
    }

    /**
     * MessageData does the parsing; the boxed Long return type lets the result be null.
     */
    public static Long parseLongOrNull(String str) {
        return MessageData.parseLongOrNull(str);
    }

    /**
     * From here on, the methods that go to TextJvm rather than TextCore are mixed in with the
     * TextCore ones, so check each body before changing a target.
     */
    public static String stripMarginText(String str) {
        return TextJvm.stripMarginText(str);
    }

    public static String replaceLast(String str, String str2, String str3, boolean z, int i, Object obj) {
        return TextJvm.replaceLast(str, str2, str3, z, i, obj);
    }

    /**
     * An IOException from the Appendable passes straight through, since nothing here catches it.
     */
    public static void appendTo(Appendable appendable, Object obj, Function1 function1) throws IOException {
        NativeCommand.appendTo(appendable, obj, function1);
    }

    /**
     * The start index, flag, int and Object are handed to TextCore exactly as given.
     */
    public static int indexOfChar(CharSequence charSequence, char c, int i, boolean z, int i2, Object obj) {
        return TextCore.indexOfChar(charSequence, c, i, z, i2, obj);
    }

    public static boolean startsWithText(String str, String str2, int i, boolean z) {
        return TextJvm.startsWithText(str, str2, i, z);
    }

    public static int indexOfText(CharSequence charSequence, String str, int i, boolean z, int i2, Object obj) {
        return TextCore.indexOfText(charSequence, str, i, z, i2, obj);
    }

    public static boolean endsWithText(String str, String str2, boolean z) {
        return TextJvm.endsWithText(str, str2, z);
    }

    public static String substringBeforeText(String str, String str2, int i, Object obj) {
        return InfoPanel.substringBeforeText(str, str2, i, obj);
    }

    public static boolean isBlankText(CharSequence charSequence) {
        return TextJvm.isBlankText(charSequence);
    }

    public static boolean containsText(CharSequence charSequence, CharSequence charSequence2, boolean z, int i, Object obj) {
        return TextCore.containsText(charSequence, charSequence2, z, i, obj);
    }

    public static int lastIndexOfChar(CharSequence charSequence, char c, int i, boolean z, int i2, Object obj) {
        return TextCore.lastIndexOfChar(charSequence, c, i, z, i2, obj);
    }

    public static int lastIndexOfText(CharSequence charSequence, String str, int i, boolean z, int i2, Object obj) {
        return TextCore.lastIndexOfText(charSequence, str, i, z, i2, obj);
    }

    public static boolean endsWithAnyText(String str, String str2, int i, boolean z, int i2, Object obj) {
        return TextJvm.endsWithAnyText(str, str2, i, z, i2, obj);
    }

    public static boolean regionMatchesText(String str, String str2, boolean z, int i, Object obj) {
        return TextJvm.regionMatchesText(str, str2, z, i, obj);
    }

    /**
     * Both offsets and the length go to TextJvm as given, so any range checking happens there.
     */
    public static boolean regionMatches(String str, int i, String str2, int i2, int i3, boolean z, int i4, Object obj) {
        return TextJvm.regionMatches(str, i, str2, i2, i3, z, i4, obj);
    }

    public static String charAtIndex(CharSequence charSequence, int i) {
        return TextJvm.charAtIndex(charSequence, i);
    }

    public static boolean equalsText(CharSequence charSequence, CharSequence charSequence2, boolean z) {
        return TextCore.equalsText(charSequence, charSequence2, z);
    }

    public static boolean startsWithCase(String str, String str2, boolean z) {
        return TextJvm.startsWithCase(str, str2, z);
    }

    public static String removeSuffixText(String str, CharSequence charSequence) {
        return TextCore.removeSuffixText(str, charSequence);
    }

    /**
     * Parsed by MessageData, as parseLongOrNull is, and returned as a boxed Integer.
     */
    public static Integer parseIntOrNull(String str) {
        return MessageData.parseIntOrNull(str);
    }

    public static boolean endsWithSuffix(String str, String str2, boolean z, int i, Object obj) {
        return TextJvm.endsWithSuffix(str, str2, z, i, obj);
    }

    public static String replaceCharPair(String str, char c, char c2, boolean z, int i, Object obj) {
        return TextJvm.replaceCharPair(str, c, c2, z, i, obj);
    }

    /**
     * Like removeSuffixText, this takes a CharSequence as the second argument and leaves the work
     * to TextCore.
     */
    public static String removeRangeText(String str, CharSequence charSequence) {
        return TextCore.removeRangeText(str, charSequence);
    }

    public static boolean containsChar(CharSequence charSequence, char c, boolean z, int i, Object obj) {
        return TextCore.containsChar(charSequence, c, z, i, obj);
    }

    public static boolean startsWithNoCase(String str, String str2, boolean z) {
        return TextJvm.startsWithNoCase(str, str2, z);
    }

    /**
     * The char-array counterpart of splitByStrings, also delegated to TextCore with the same
     * trailing arguments.
     */
    public static List splitByChars(CharSequence charSequence, char[] delimiters, boolean z, int i, int i2, Object obj) {
        return TextCore.splitByChars(charSequence, delimiters, z, i, i2, obj);
    }
}
