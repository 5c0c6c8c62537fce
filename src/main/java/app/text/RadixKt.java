/*
 * Public radix check; the CharKt qualifier keeps this hiding method from calling itself.
 */
package app.text;

public final class RadixKt extends CharsEqualKt {
    public static int checkRadix(int radix) {
        return CharKt.checkRadix(radix);
    }
}
