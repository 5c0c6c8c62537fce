package app.ids;

public final class DefaultValues {
    public static final Boolean defaultFlag = Boolean.TRUE;
    public static final Integer defaultIndex = 0;

    /**
     * This must stay after defaultIndex because a forward reference would not compile; both name
     * the same boxed 0.
     */
    public static final Integer defaultCount = defaultIndex;
}
