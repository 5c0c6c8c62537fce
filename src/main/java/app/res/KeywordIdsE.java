/*
 * Three compile-time int constants named do, for and if.
 */
package app.res;

public final class KeywordIdsE {

    public static final int doId = 2131361795;
    public static final int forId = 2131361830;
    public static final int ifId = 2131361818;
}
