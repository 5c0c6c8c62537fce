/*
 * Holds two kinds of constants: int fields named attr* and int arrays named style* that list
 * attribute ids. The class Javadoc calls the int fields indices into the arrays. Their values run
 * from 0 to 126. The longest array, styleM, has 127 entries, so every value is a valid position in
 * styleM, while many values exceed the length of the shorter arrays. Every array lists its ids in
 * strictly ascending numeric order, with no id repeated inside one array, though some ids appear
 * in several arrays.
 */
package and;

/**
 * Styleable attribute arrays and the indices into them.
 */
public final class ThemeAttrs {
    /**
     * Nothing in the class links an int field to a particular array. An index at or past an
     * array's length throws ArrayIndexOutOfBoundsException when it is used to read that array.
     */
    public static final int attrA = 5;
    public static final int attrA1 = 4;
    public static final int attrA2 = 17;
    public static final int attrB = 6;
    public static final int attrB1 = 5;
    public static final int attrB2 = 18;
    public static final int attrC = 7;
    /**
     * A letter group's suffixes do not give offsets from its base value: attrC, attrC0, attrC1 and
     * attrC2 hold 7, 0, 6 and 19. Many differently named fields hold the same number, such as
     * attrA and attrB1, which are both 5.
     */
    public static final int attrC0 = 0;
    public static final int attrC1 = 6;
    public static final int attrC2 = 19;
    public static final int attrD = 8;
    public static final int attrD0 = 1;
    public static final int attrD1 = 7;
    public static final int attrD2 = 20;
    public static final int attrE = 9;
    public static final int attrE1 = 8;
    public static final int attrE2 = 21;
    public static final int attrF = 10;
    public static final int attrF0 = 0;
    public static final int attrF1 = 9;
    public static final int attrF2 = 22;
    public static final int attrG = 11;
    public static final int attrG0 = 1;
    public static final int attrG1 = 10;
    public static final int attrG2 = 23;
    public static final int attrH = 12;
    public static final int attrH0 = 2;
    public static final int attrH1 = 11;
    public static final int attrH2 = 24;
    public static final int attrI = 13;
    public static final int attrI0 = 3;
    public static final int attrI1 = 12;
    public static final int attrI2 = 25;
    public static final int attrJ = 14;
    public static final int attrJ0 = 4;
    public static final int attrJ1 = 13;
    public static final int attrJ2 = 26;
    public static final int attrK = 17;
    public static final int attrK0 = 5;
    public static final int attrK1 = 14;
    public static final int attrK2 = 27;
    public static final int attrL = 18;
    public static final int attrL1 = 15;
    public static final int attrL2 = 28;
    public static final int attrM0 = 0;
    public static final int attrM1 = 16;
    /**
     * At 29, attrM2 is the largest value among the fields ending in 2. It fits only arrays with at
     * least 30 entries, which here are stylej2 and styleM.
     */
    public static final int attrM2 = 29;
    public static final int attrN = 0;
    public static final int attrN0 = 1;
    public static final int attrO = 1;
    public static final int attrO0 = 2;
    public static final int attrO1 = 0;
    public static final int attrO2 = 0;
    /**
     * 86 is beyond the length of every array except styleM, which has 127 entries, so attrP is a
     * valid position only in styleM.
     */
    public static final int attrP = 86;
    public static final int attrP0 = 3;
    public static final int attrP1 = 1;
    public static final int attrP2 = 4;
    /**
     * attrQ through attrZ run from 116 to 125 in steps of one. Like attrP, they are valid
     * positions only in styleM.
     */
    public static final int attrQ = 116;
    public static final int attrQ0 = 4;
    public static final int attrQ1 = 2;
    public static final int attrR = 117;
    public static final int attrR0 = 5;
    public static final int attrR1 = 3;
    public static final int attrR2 = 0;
    public static final int attrS = 118;
    public static final int attrS0 = 6;
    public static final int attrS1 = 4;
    public static final int attrS2 = 1;
    public static final int attrT = 119;
    public static final int attrT0 = 7;
    public static final int attrT2 = 2;
    public static final int attrU = 120;
    public static final int attrU0 = 8;
    public static final int attrV = 121;
    public static final int attrV0 = 9;
    public static final int attrV2 = 0;
    public static final int attrW = 122;
    public static final int attrW0 = 10;
    public static final int attrW2 = 1;
    public static final int attrX = 123;
    public static final int attrX0 = 11;
    public static final int attrX1 = 0;
    public static final int attrX2 = 2;
    public static final int attrY = 124;
    public static final int attrY0 = 12;
    public static final int attrY1 = 1;
    public static final int attrZ = 125;
    public static final int attrZ0 = 13;
    public static final int attrZ1 = 2;
    public static final int attra = 7;
    /**
     * 126 is the highest index in the class and addresses the last of styleM's 127 entries.
     * Inserting an entry anywhere before the end of styleM would shift the id found at this
     * position, and at every lower position past the insertion point.
     */
    public static final int attra0 = 126;
    public static final int attra1 = 14;
    public static final int attra2 = 3;
    public static final int attrAbstract = 5;
    public static final int attrb1 = 15;
    public static final int attrb2 = 4;
    public static final int attrBreak = 13;
    public static final int attrc0 = 0;
    public static final int attrc1 = 16;
    public static final int attrc2 = 5;
    public static final int attrCase = 7;
    public static final int attrCatch = 14;
    public static final int attrClass = 15;
    public static final int attrConst = 17;
    public static final int attrd1 = 17;
    public static final int attrd2 = 10;
    public static final int attre1 = 18;
    public static final int attre2 = 11;
    public static final int attrElse = 9;
    public static final int attrExtends = 0;
    public static final int attrf = 1;
    public static final int attrf0 = 0;
    public static final int attrf1 = 19;
    public static final int attrf2 = 12;
    public static final int attrFinal = 20;
    public static final int attrFinally = 2;
    public static final int attrFor = 1;
    public static final int attrg = 2;
    public static final int attrg0 = 1;
    public static final int attrg1 = 20;
    public static final int attrg2 = 13;
    public static final int attrGoto = 10;
    public static final int attrh = 3;
    public static final int attrh0 = 2;
    public static final int attrh1 = 21;
    public static final int attrh2 = 14;
    public static final int attri0 = 3;
    public static final int attri1 = 22;
    public static final int attri2 = 15;
    public static final int attrIf = 0;
    public static final int attrImplements = 4;
    public static final int attrImport = 27;
    public static final int attrInstanceof = 5;
    public static final int attrInterface = 1;
    public static final int attrj = 0;
    public static final int attrk = 1;
    public static final int attrk1 = 1;
    public static final int attrk2 = 0;
    public static final int attrl = 2;
    public static final int attrl1 = 5;
    public static final int attrl2 = 2;
    public static final int attrm = 3;
    public static final int attrm1 = 7;
    public static final int attrm2 = 3;
    public static final int attrn1 = 8;
    public static final int attrn2 = 4;
    public static final int attrNative = 28;
    public static final int attrNew = 2;
    public static final int attro = 0;
    public static final int attro2 = 5;
    public static final int attrp = 1;
    public static final int attrp1 = 0;
    public static final int attrp2 = 6;
    public static final int attrPackage = 3;
    public static final int attrPrivate = 4;
    public static final int attrProtected = 2;
    public static final int attrq = 2;
    public static final int attrq1 = 2;
    public static final int attrq2 = 7;
    public static final int attrr = 3;
    public static final int attrr0 = 0;
    public static final int attrr2 = 8;
    public static final int attrReturn = 0;
    public static final int attrs = 4;
    public static final int attrs0 = 1;
    public static final int attrs2 = 9;
    public static final int attrSuper = 22;
    public static final int attrSwitch = 0;
    public static final int attrSynchronized = 6;
    public static final int attrt = 5;
    public static final int attrt0 = 2;
    public static final int attrt1 = 0;
    public static final int attrt2 = 10;
    public static final int attrThis = 12;
    public static final int attrThrow = 25;
    public static final int attrTransient = 3;
    public static final int attrTry = 3;
    public static final int attru = 6;
    public static final int attru0 = 3;
    public static final int attru1 = 1;
    public static final int attru2 = 11;
    public static final int attrv0 = 4;
    public static final int attrv2 = 12;
    public static final int attrVolatile = 0;
    public static final int attrw = 1;
    public static final int attrw0 = 5;
    public static final int attrw1 = 0;
    public static final int attrw2 = 13;
    public static final int attrWhile = 26;
    public static final int attrx = 2;
    public static final int attrx0 = 6;
    public static final int attrx1 = 1;
    public static final int attrx2 = 14;
    public static final int attry = 3;
    public static final int attry0 = 7;
    public static final int attry1 = 2;
    public static final int attry2 = 15;
    public static final int attrz = 4;
    public static final int attrz0 = 8;
    public static final int attrz1 = 3;
    public static final int attrz2 = 16;
    /**
     * Has 29 entries, so the valid positions are 0 to 28. Ten of its ids also appear in stylej2,
     * and five of styleDefault's six ids appear here. Inserting, removing or reordering entries
     * moves every later id to a new position, so any index that points past the change would have
     * to move with it.
     */
    public static final int[] styleDo = { 2130968647, 2130968654, 2130968655, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968890, 2130968906, 2130968907, 2130968941, 2130969046, 2130969053, 2130969061, 2130969062, 2130969066, 2130969080, 2130969105, 2130969239, 2130969509, 2130969557, 2130969567, 2130969568, 2130969728, 2130969732, 2130969850, 2130969863 };
    /**
     * This array and the other single-entry arrays (styleStatic, styleb0, styler1 and styleU1)
     * accept only index 0.
     */
    public static final int[] stylePublic = { 16842931 };
    public static final int[] styleStatic = { 16843071 };
    /**
     * Empty, so no index reads an element from it, not even 0.
     */
    public static final int[] styleThrows = {};
    /**
     * Has six ids, so the valid positions are 0 to 5. Only the third id, at position 2, is missing
     * from styleDo.
     */
    public static final int[] styleDefault = { 2130968647, 2130968654, 2130968785, 2130969046, 2130969732, 2130969863 };
    public static final int[] styleContinue = { 2130968962, 2130969086 };
    public static final int[] styleStrictfp = { 16842994, 2130968712, 2130968713, 2130969227, 2130969228, 2130969445, 2130969620, 2130969622 };
    /**
     * Holds the same six ids, in the same order, as styleT1, so a given position picks the same id
     * in both arrays.
     */
    public static final int[] styleb = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] stylec = { 16842960, 16843161 };
    public static final int[] styled = { 16843161, 16843849, 16843850, 16843851 };
    public static final int[] stylee = { 16843033, 2130969637, 2130969848, 2130969849 };
    public static final int[] stylei = { 16843074, 2130969843, 2130969844, 2130969845 };
    public static final int[] stylen = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    public static final int[] stylev = { 16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968922, 2130968923, 2130968924, 2130968925, 2130968927, 2130968928, 2130968929, 2130968930, 2130968992, 2130969025, 2130969034, 2130969132, 2130969219, 2130969774, 2130969824 };
    /**
     * Has 127 entries, making it the longest array here and the only one long enough for positions
     * above 29.
     */
    public static final int[] styleM = { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968612, 2130968619, 2130968620, 2130968621, 2130968622, 2130968640, 2130968684, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968715, 2130968716, 2130968736, 2130968745, 2130968798, 2130968799, 2130968800, 2130968802, 2130968803, 2130968804, 2130968805, 2130968822, 2130968824, 2130968835, 2130968862, 2130968903, 2130968904, 2130968905, 2130968912, 2130968917, 2130968934, 2130968935, 2130968938, 2130968939, 2130968940, 2130969061, 2130969078, 2130969223, 2130969224, 2130969225, 2130969226, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969535, 2130969536, 2130969537, 2130969556, 2130969558, 2130969575, 2130969577, 2130969578, 2130969579, 2130969597, 2130969599, 2130969600, 2130969601, 2130969633, 2130969634, 2130969740, 2130969797, 2130969799, 2130969800, 2130969801, 2130969803, 2130969804, 2130969805, 2130969806, 2130969813, 2130969814, 2130969866, 2130969867, 2130969869, 2130969870, 2130969909, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934 };
    public static final int[] styleb0 = { 2130968625 };
    public static final int[] styled0 = { 16843173, 16843551, 16844359, 2130968626, 2130969128 };
    public static final int[] stylee0 = { 16843015, 2130968710, 2130968717, 2130968718 };
    public static final int[] stylej0 = { 2130968636, 2130968637, 2130968664, 2130968797, 2130968926, 2130969040, 2130969632, 2130969828 };
    public static final int[] stylek0 = { 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032 };
    public static final int[] stylel0 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969024, 2130969033, 2130969034, 2130969035, 2130969894 };
    public static final int[] stylem0 = { 16842755, 16842960, 16842961 };
    public static final int[] stylen0 = { 16842755, 16842961 };
    public static final int[] styleo0 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] stylep0 = { 16843173, 16844052 };
    public static final int[] styleq0 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968907, 2130968915, 2130969410, 2130969616 };
    public static final int[] styleA0 = { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] styleB0 = { 16843436, 16843437 };
    public static final int[] styleE0 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int[] styleL0 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968627, 2130968846, 2130969072, 2130969073, 2130969516, 2130969611, 2130969872 };
    public static final int[] stylej1 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969562, 2130969722 };
    public static final int[] styleo1 = { 16843126, 16843465, 2130969523 };
    public static final int[] styler1 = { 2130969711 };
    public static final int[] styles1 = { 2130969525, 2130969531 };
    public static final int[] stylev1 = { 16842970, 16843039, 16843296, 16843364, 2130968778, 2130968838, 2130968898, 2130969042, 2130969075, 2130969137, 2130969571, 2130969572, 2130969595, 2130969596, 2130969727, 2130969736, 2130969911 };
    public static final int[] styleN1 = { 16842930, 16843126, 16843131, 16843362, 2130969557 };
    public static final int[] styleT1 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] styleU1 = { 16843161 };
    public static final int[] styleV1 = { 16843044, 16843045, 16843074, 2130969619, 2130969635, 2130969738, 2130969739, 2130969741, 2130969834, 2130969835, 2130969836, 2130969877, 2130969884, 2130969885 };
    public static final int[] styleW1 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969025, 2130969034, 2130969774, 2130969824 };
    /**
     * Has 30 entries, so the valid positions are 0 to 29, one more than styleDo.
     */
    public static final int[] stylej2 = { 16842927, 16843072, 2130968711, 2130968786, 2130968787, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130969239, 2130969240, 2130969402, 2130969411, 2130969506, 2130969507, 2130969557, 2130969728, 2130969730, 2130969731, 2130969850, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859, 2130969861, 2130969862 };
    public static final int[] styleN2 = { 16842752, 16842970, 2130969527, 2130969530, 2130969826 };
    public static final int[] styleQ2 = { 16842964, 2130968656, 2130968657 };
    public static final int[] styleU2 = { 16842960, 16842994, 16842995 };
}
