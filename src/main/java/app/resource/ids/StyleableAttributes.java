/*
 * Holds five single int constants and seven int arrays, all assigned once in the static block.
 * Several single constants share a value: breakAttr and caseAttr are both 1, and thisAttr and
 * tryAttr are both 0.
 */
package app.resource.ids;

public final class StyleableAttributes {
    public static final int breakAttr;
    public static final int caseAttr;
    public static final int elseAttr;
    public static final int thisAttr;
    public static final int tryAttr;
    public static final int[] doAttrs;
    public static final int[] ifAttrs;
    public static final int[] forAttrs;
    public static final int[] newAttrs;
    public static final int[] gotoAttrs;
    public static final int[] catchAttrs;
    public static final int[] classAttrs;

    static {
        breakAttr = 1;
        caseAttr = 1;
        elseAttr = 2;
        thisAttr = 0;
        tryAttr = 0;
        // Each array lists its values in ascending order. Some arrays share members: doAttrs and
        // classAttrs both start with the same value, and every value in gotoAttrs also appears in
        // newAttrs.
        doAttrs = new int[]{16843173, 16843551, 16844359, 2130968626, 2130969128};
        ifAttrs = new int[]{2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032};
        forAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969024, 2130969033, 2130969034,
                2130969035, 2130969894};
        newAttrs = new int[]{16842755, 16842960, 16842961};
        gotoAttrs = new int[]{16842755, 16842961};
        catchAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        classAttrs = new int[]{16843173, 16844052};
    }
}
