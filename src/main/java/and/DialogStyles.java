/*
 * Holds four compile-time int constants that name style resource ids for dialog themes and styles.
 */
package and;

/**
 * Style resource ids.
 */
public
final class DialogStyles
{
    public static final int dialogThemeLight = 2131886085;

    public static final int dialogThemeDark = 2131886583;

    public static final int dialogStyleDefault = 2131886571;

    @SuppressWarnings("unused")
    public static final int dialogStyleAlt = 2131886584;
}
