/*
 * Holds two kinds of public static final fields on a final class with no methods: int constants
 * whose values run from 0 to 64, and int arrays whose entries are large positive values. The int
 * values repeat across many names, so a value read back does not tell which field supplied it.
 * Every non-empty array lists its entries in strictly ascending order, and several arrays repeat
 * runs of another array's entries, or all of them. No initializer refers to another field, so
 * declaration order has no effect at run time, and the class itself pairs no int with any array.
 */
package app.res;

/**
 * Each int field is initialised with a literal, which makes it a compile-time constant that javac
 * copies into every class that uses it; after a value changes here, those classes keep the old
 * value until they are rebuilt. The array fields are not constants in that sense: callers read the
 * one shared array object at run time, and final fixes only the reference, so a write to an
 * element by any caller is seen by every other.
 */
public final class ResourceIds {
	/**
	 * The single uppercase letters form one run: A is 6 and each following letter adds one, ending
	 * with Z at 31. Names with a digit suffix, such as A2 or A4, belong to other runs with their
	 * own starting points, so the letter alone does not predict a value.
	 */
	public static final int A=6;
	public static final int A2=9;
	public static final int A4=20;
	public static final int A5=29;
	public static final int B=7;
	/**
	 * Names ending in 3 count up from B3 at 0 to K3 at 9, then start again with P3 at 0 and climb
	 * to W3 at 7; s3 and y3 are 0 as well. A lookup keyed by these values therefore sees four
	 * names that share 0.
	 */
	public static final int B3=0;
	public static final int B4=21;
	public static final int B5=30;
	public static final int C=8;
	public static final int C3=1;
	public static final int C4=22;
	public static final int C5=31;
	public static final int D=9;
	/**
	 * Value 0 is shared by D2, H2, K2, N2, R2, W2, e2 and r2 among the names ending in 2, and by
	 * many other fields besides. No two of these can label cases of one switch, since Java rejects
	 * duplicate case constants; case D2 next to case H2, for example, fails to compile.
	 */
	public static final int D2=0;
	public static final int D3=2;
	public static final int D4=23;
	public static final int D5=32;
	public static final int E=10;
	public static final int E2=1;
	public static final int E3=3;
	public static final int E4=24;
	public static final int E5=33;
	public static final int F=11;
	public static final int F3=4;
	public static final int F4=25;
	public static final int F5=34;
	public static final int G=12;
	public static final int G3=5;
	public static final int G5=35;
	public static final int H=13;
	public static final int H2=0;
	public static final int H3=6;
	/**
	 * H4 to R4 count 0 through 10, then S4 is 12 and T4 is 14, skipping 11 and 13. Those skipped
	 * values belong to r4 and t4 in the lowercase run, which also makes S4 equal to s4 at 12 and
	 * T4 equal to u4 at 14.
	 */
	public static final int H4=0;
	public static final int H5=36;
	public static final int I=14;
	/**
	 * I1 and K1 are both 0; from K1 the uppercase names ending in 1 climb by one to Z1 at 15. No
	 * int named J1 exists, because J1 is declared as an array further down.
	 */
	public static final int I1=0;
	public static final int I2=1;
	public static final int I3=7;
	public static final int I4=1;
	public static final int I5=37;
	public static final int J=15;
	public static final int J3=8;
	public static final int J4=2;
	public static final int J5=38;
	public static final int K=16;
	public static final int K1=0;
	public static final int K2=0;
	public static final int K3=9;
	public static final int K4=3;
	public static final int K5=39;
	public static final int L=17;
	public static final int L1=1;
	public static final int L2=1;
	public static final int L4=4;
	public static final int L5=40;
	public static final int M=18;
	public static final int M1=2;
	public static final int M4=5;
	public static final int M5=41;
	public static final int N=19;
	public static final int N1=3;
	public static final int N2=0;
	public static final int N4=6;
	public static final int N5=42;
	public static final int O=20;
	/**
	 * Uppercase names ending in 0 restart once: O0 and P0 give 0 and 1, then R0 starts again at 0
	 * and runs to Z0 at 8. Q0 is missing from this run because Q0 is an array.
	 */
	public static final int O0=0;
	public static final int O1=4;
	public static final int O2=1;
	public static final int O4=7;
	public static final int O5=43;
	public static final int P=21;
	public static final int P0=1;
	public static final int P1=5;
	public static final int P2=2;
	public static final int P3=0;
	public static final int P4=8;
	public static final int P5=44;
	public static final int Q=22;
	public static final int Q1=6;
	public static final int Q3=1;
	public static final int Q4=9;
	public static final int Q5=45;
	public static final int R=23;
	public static final int R0=0;
	public static final int R1=7;
	public static final int R2=0;
	public static final int R3=2;
	public static final int R4=10;
	public static final int R5=46;
	public static final int S=24;
	public static final int S0=1;
	public static final int S1=8;
	public static final int S2=1;
	public static final int S3=3;
	public static final int S4=12;
	public static final int S5=47;
	public static final int T=25;
	public static final int T0=2;
	public static final int T1=9;
	public static final int T2=2;
	public static final int T3=4;
	public static final int T4=14;
	public static final int T5=48;
	public static final int U=26;
	public static final int U0=3;
	public static final int U1=10;
	public static final int U3=5;
	public static final int U5=49;
	public static final int V=27;
	public static final int V0=4;
	public static final int V1=11;
	public static final int V3=6;
	public static final int V4=0;
	public static final int V5=50;
	public static final int W=28;
	public static final int W0=5;
	public static final int W1=12;
	public static final int W2=0;
	public static final int W3=7;
	public static final int W5=51;
	public static final int X=29;
	public static final int X0=6;
	public static final int X1=13;
	public static final int X2=1;
	public static final int X4=0;
	public static final int X5=52;
	public static final int Y=30;
	public static final int Y0=7;
	public static final int Y1=14;
	public static final int Y2=2;
	public static final int Y4=1;
	public static final int Y5=53;
	public static final int Z=31;
	public static final int Z0=8;
	public static final int Z1=15;
	public static final int Z4=2;
	public static final int Z5=54;
	/**
	 * Single lowercase letters a to q run from 1 to 17, r, s and t are arrays, and u to z restart
	 * at 0 and reach 5. So a equals v at 1, b equals w at 2, and so on through e and z at 5.
	 */
	public static final int a=1;
	/**
	 * a0 to f0 count 32 through 37, then g0 is 39, so no field ending in 0 holds 38; h0 and i0
	 * continue at 40 and 41. Separately, k0 to q0 count 0 to 6, t0 and u0 restart at 0, and w0, x0
	 * and y0 restart at 0 again, while j0, r0, s0, v0 and z0 are arrays.
	 */
	public static final int a0=32;
	/**
	 * a1 to d1 run 9 through 12, then e1 and f1 jump to 15 and 16; the skipped 13 and 14 are held
	 * by X1 and Y1 in the uppercase run. h1, j1 and o1 are each 0, with k1, p1 and q1 following at
	 * 1, 1 and 2.
	 */
	public static final int a1=9;
	public static final int a2=16;
	/**
	 * Names ending in 5 form the longest unbroken run: a5 is 3, each next lowercase letter adds
	 * one up to z5 at 28, and A5 picks up at 29 and climbs to Z5 at 54.
	 */
	public static final int a5=3;
	/**
	 * a6 to h6 continue from 57 to 64, the largest int value in the class, while j6, k6 and l6
	 * restart at 0, 1 and 2. No field ending in 5 or 6 takes 55 or 56.
	 */
	public static final int a6=57;
	/**
	 * Fields spelled as Java reserved words carry a trailing underscore because the bare words
	 * cannot be identifiers, so removing it breaks compilation. Their values range from 0 to 11
	 * and overlap: final_, switch_ and synchronized_ are all 0, super_ and throws_ are both 1, and
	 * default_ and throw_ are both 2.
	 */
	public static final int abstract_=7;
	public static final int b=2;
	public static final int b0=33;
	public static final int b1=10;
	public static final int b2=19;
	public static final int b5=4;
	public static final int b6=58;
	public static final int c=3;
	public static final int c0=34;
	public static final int c1=11;
	public static final int c2=20;
	public static final int c5=5;
	public static final int c6=59;
	public static final int continue_=8;
	public static final int d=4;
	public static final int d0=35;
	public static final int d1=12;
	public static final int d5=6;
	public static final int d6=60;
	public static final int default_=2;
	public static final int e=5;
	public static final int e0=36;
	public static final int e1=15;
	public static final int e2=0;
	public static final int e5=7;
	public static final int e6=61;
	public static final int extends_=3;
	public static final int f=6;
	public static final int f0=37;
	public static final int f1=16;
	public static final int f2=1;
	public static final int f5=8;
	public static final int f6=62;
	public static final int final_=0;
	public static final int finally_=4;
	public static final int g=7;
	public static final int g0=39;
	public static final int g2=2;
	/**
	 * g4 to z4 count 0 through 19, and A4 to F4 carry on from 20 to 25, forming one unbroken run
	 * of 26 values across both cases; H4 onward starts a separate run at 0.
	 */
	public static final int g4=0;
	public static final int g5=9;
	public static final int g6=63;
	public static final int h=8;
	public static final int h0=40;
	public static final int h1=0;
	public static final int h4=1;
	public static final int h5=10;
	public static final int h6=64;
	public static final int i=9;
	public static final int i0=41;
	public static final int i2=1;
	public static final int i4=2;
	public static final int i5=11;
	public static final int interface_=11;
	public static final int j=10;
	public static final int j1=0;
	public static final int j2=2;
	public static final int j4=3;
	public static final int j5=12;
	public static final int j6=0;
	public static final int k=11;
	public static final int k0=0;
	public static final int k1=1;
	public static final int k2=3;
	public static final int k4=4;
	public static final int k5=13;
	public static final int k6=1;
	public static final int l=12;
	public static final int l0=1;
	public static final int l2=4;
	public static final int l4=5;
	public static final int l5=14;
	public static final int l6=2;
	public static final int m=13;
	public static final int m0=2;
	public static final int m2=6;
	public static final int m4=6;
	public static final int m5=15;
	public static final int n=14;
	public static final int n0=3;
	public static final int n2=7;
	public static final int n4=7;
	public static final int n5=16;
	public static final int o=15;
	public static final int o0=4;
	public static final int o1=0;
	public static final int o2=8;
	public static final int o4=8;
	public static final int o5=17;
	public static final int p=16;
	public static final int p0=5;
	public static final int p1=1;
	public static final int p2=9;
	public static final int p4=9;
	public static final int p5=18;
	public static final int package_=5;
	public static final int private_=6;
	public static final int q=17;
	public static final int q0=6;
	public static final int q1=2;
	public static final int q4=10;
	public static final int q5=19;
	public static final int r2=0;
	public static final int r4=11;
	public static final int r5=20;
	public static final int s2=1;
	public static final int s3=0;
	public static final int s4=12;
	public static final int s5=21;
	public static final int strictfp_=9;
	public static final int super_=1;
	public static final int switch_=0;
	public static final int synchronized_=0;
	public static final int t0=0;
	public static final int t2=2;
	public static final int t4=13;
	public static final int t5=22;
	public static final int throw_=2;
	public static final int throws_=1;
	public static final int u=0;
	public static final int u0=1;
	public static final int u2=3;
	public static final int u4=14;
	public static final int u5=23;
	public static final int v=1;
	public static final int v2=4;
	public static final int v4=15;
	public static final int v5=24;
	public static final int volatile_=10;
	public static final int w=2;
	public static final int w0=0;
	public static final int w2=5;
	public static final int w4=16;
	public static final int w5=25;
	public static final int x=3;
	public static final int x0=1;
	public static final int x2=6;
	public static final int x4=17;
	public static final int x5=26;
	public static final int y=4;
	public static final int y0=2;
	public static final int y2=7;
	public static final int y3=0;
	public static final int y4=18;
	public static final int y5=27;
	public static final int z=5;
	public static final int z2=8;
	public static final int z4=19;
	public static final int z5=28;
	/**
	 * Holds 29 entries, all from the higher of the two value ranges used in these arrays. Arrays
	 * repeat literal values rather than refer to each other, so editing 2130968941 here leaves the
	 * copies in catch_, transient_, L0, M0, Q0, J1, j3, l3 and O3 unchanged.
	 */
	public static final int[] do_={
		2130968647,
		2130968654,
		2130968655,
		2130968847,
		2130968848,
		2130968849,
		2130968850,
		2130968851,
		2130968852,
		2130968890,
		2130968906,
		2130968907,
		2130968941,
		2130969046,
		2130969053,
		2130969061,
		2130969062,
		2130969066,
		2130969080,
		2130969105,
		2130969239,
		2130969509,
		2130969557,
		2130969567,
		2130969568,
		2130969728,
		2130969732,
		2130969850,
		2130969863,
	};
	/**
	 * One entry; the same value also opens I0, C1 and l3.
	 */
	public static final int[] if_={
		16842931
	};
	public static final int[] for_={
		16843071
	};
	/**
	 * Empty array: its length is 0, so any indexed read throws ArrayIndexOutOfBoundsException, and
	 * a loop over it runs zero times.
	 */
	public static final int[] new_={
	};
	/**
	 * Five of its six entries also appear in do_, in the same relative order; 2130968785 is the
	 * one value that do_ lacks.
	 */
	public static final int[] try_={
		2130968647,
		2130968654,
		2130968785,
		2130969046,
		2130969732,
		2130969863,
	};
	public static final int[] case_={
		2130968962,
		2130969086,
	};
	/**
	 * Starts with one lower-range entry, 16842994, followed by seven from the higher range.
	 * Because entries ascend, in any array that mixes the two ranges the lower-range values come
	 * first.
	 */
	public static final int[] else_={
		16842994,
		2130968712,
		2130968713,
		2130969227,
		2130969228,
		2130969445,
		2130969620,
		2130969622,
	};
	/**
	 * Has exactly the same six values as Z3 further down, but the two are distinct objects, so
	 * goto_ == Z3 is false while Arrays.equals(goto_, Z3) is true.
	 */
	public static final int[] goto_={
		16843036,
		16843156,
		16843157,
		16843158,
		16843532,
		16843533,
	};
	/**
	 * Its second value, 16843161, is also the first entry of break_ and the only entry of a4.
	 */
	public static final int[] this_={
		16842960,
		16843161,
	};
	public static final int[] break_={
		16843161,
		16843849,
		16843850,
		16843851,
	};
	public static final int[] catch_={
		16842964,
		16843919,
		16844096,
		2130968941,
		2130968963,
		2130969216,
		2130969217,
		2130969718,
	};
	/**
	 * Four values from 2130969712 to 2130969716 with 2130969714 left out; that value appears in B2
	 * instead.
	 */
	public static final int[] class_={
		2130969712,
		2130969713,
		2130969715,
		2130969716,
	};
	/**
	 * Three consecutive values; l1, G1, c3, F1, N3 and h3 are likewise unbroken runs of
	 * consecutive integers.
	 */
	public static final int[] const_={
		2130969209,
		2130969210,
		2130969211,
	};
	public static final int[] while_={
		16843033,
		2130969637,
		2130969848,
		2130969849,
	};
	public static final int[] import_={
		16843074,
		2130969843,
		2130969844,
		2130969845,
	};
	/**
	 * Seven values, all from the lower range; its first, 16842804, also heads public_, t, Q2, i6
	 * and n6.
	 */
	public static final int[] native_={
		16842804,
		16843117,
		16843118,
		16843119,
		16843120,
		16843666,
		16843667,
	};
	public static final int[] public_={
		16842804,
		2130968641,
		2130968642,
		2130968643,
		2130968644,
		2130968645,
		2130968922,
		2130968923,
		2130968924,
		2130968925,
		2130968927,
		2130968928,
		2130968929,
		2130968930,
		2130968992,
		2130969025,
		2130969034,
		2130969132,
		2130969219,
		2130969774,
		2130969824,
	};
	/**
	 * The largest array in the class at 127 entries: two lower-range values, then 125 from the
	 * higher range, starting at 2130968576, the smallest higher-range value here. If a caller
	 * searches it with Arrays.binarySearch, edits have to keep the strict ascending order, since
	 * that method's result is undefined on unsorted input.
	 */
	public static final int[] return_={
		16842839,
		16842926,
		2130968576,
		2130968577,
		2130968578,
		2130968579,
		2130968580,
		2130968581,
		2130968582,
		2130968583,
		2130968584,
		2130968585,
		2130968586,
		2130968587,
		2130968588,
		2130968590,
		2130968591,
		2130968592,
		2130968593,
		2130968594,
		2130968595,
		2130968596,
		2130968597,
		2130968598,
		2130968599,
		2130968600,
		2130968601,
		2130968602,
		2130968603,
		2130968604,
		2130968605,
		2130968606,
		2130968607,
		2130968608,
		2130968612,
		2130968619,
		2130968620,
		2130968621,
		2130968622,
		2130968640,
		2130968684,
		2130968705,
		2130968706,
		2130968707,
		2130968708,
		2130968709,
		2130968715,
		2130968716,
		2130968736,
		2130968745,
		2130968798,
		2130968799,
		2130968800,
		2130968802,
		2130968803,
		2130968804,
		2130968805,
		2130968822,
		2130968824,
		2130968835,
		2130968862,
		2130968903,
		2130968904,
		2130968905,
		2130968912,
		2130968917,
		2130968934,
		2130968935,
		2130968938,
		2130968939,
		2130968940,
		2130969061,
		2130969078,
		2130969223,
		2130969224,
		2130969225,
		2130969226,
		2130969229,
		2130969230,
		2130969231,
		2130969232,
		2130969233,
		2130969234,
		2130969235,
		2130969236,
		2130969237,
		2130969535,
		2130969536,
		2130969537,
		2130969556,
		2130969558,
		2130969575,
		2130969577,
		2130969578,
		2130969579,
		2130969597,
		2130969599,
		2130969600,
		2130969601,
		2130969633,
		2130969634,
		2130969740,
		2130969797,
		2130969799,
		2130969800,
		2130969801,
		2130969803,
		2130969804,
		2130969805,
		2130969806,
		2130969813,
		2130969814,
		2130969866,
		2130969867,
		2130969869,
		2130969870,
		2130969909,
		2130969925,
		2130969926,
		2130969927,
		2130969928,
		2130969929,
		2130969930,
		2130969931,
		2130969932,
		2130969933,
		2130969934,
	};
	public static final int[] static_={
		2130968648,
		2130968658,
		2130968659,
		2130968661,
		2130968662,
		2130968663,
		2130969063,
		2130969064,
		2130969403,
		2130969515,
		2130969907,
		2130969908,
	};
	public static final int[] protected_={
		16843065,
		2130969051,
		2130969081,
		2130969414,
		2130969610,
		2130969612,
		2130969878,
		2130969881,
		2130969883,
	};
	/**
	 * Its values 2130969526, 2130969528 and 2130969529 are three of the four that make up u1; the
	 * fourth, 2130969532, is in instanceof_ but not here.
	 */
	public static final int[] transient_={
		2130968656,
		2130968941,
		2130968980,
		2130968981,
		2130968982,
		2130968983,
		2130968984,
		2130969054,
		2130969508,
		2130969526,
		2130969528,
		2130969529,
	};
	public static final int[] implements_={
		16843072,
		2130969099,
	};
	/**
	 * Contains every entry of u1 and both entries of J2, and shares 2130968656 with transient_.
	 */
	public static final int[] instanceof_={
		16843039,
		16843040,
		16843840,
		2130968656,
		2130968670,
		2130968671,
		2130968672,
		2130968673,
		2130968674,
		2130968676,
		2130968677,
		2130968678,
		2130969041,
		2130969526,
		2130969528,
		2130969529,
		2130969532,
		2130969604,
		2130969607,
	};
	/**
	 * r, s and t are int arrays although a through q and u through z are ints; r holds a single
	 * entry.
	 */
	public static final int[] r={
		2130968625
	};
	/**
	 * Shares 16843071 and 16843072 with D0, E0 and G0. It also holds five of the seven consecutive
	 * values 2130968853 to 2130968859 that L3 holds in full, lacking 2130968855 and 2130968858.
	 */
	public static final int[] s={
		16843071,
		16843072,
		2130968727,
		2130968728,
		2130968729,
		2130968731,
		2130968732,
		2130968733,
		2130968853,
		2130968854,
		2130968856,
		2130968857,
		2130968859,
	};
	public static final int[] t={
		16842804,
		16842901,
		16842904,
		16842923,
		16843039,
		16843087,
		16843237,
		2130968739,
		2130968740,
		2130968743,
		2130968744,
		2130968746,
		2130968747,
		2130968748,
		2130968750,
		2130968751,
		2130968752,
		2130968753,
		2130968754,
		2130968755,
		2130968756,
		2130968761,
		2130968762,
		2130968763,
		2130968765,
		2130968778,
		2130968779,
		2130968780,
		2130968781,
		2130968782,
		2130968783,
		2130968784,
		2130968954,
		2130969052,
		2130969067,
		2130969071,
		2130969586,
		2130969604,
		2130969607,
		2130969617,
		2130969815,
		2130969825,
	};
	public static final int[] j0={
		2130968738,
		2130968757,
		2130968758,
		2130968759,
		2130969602,
		2130969623,
		2130969624,
	};
	public static final int[] r0={
		2130969082,
		2130969084,
		2130969085,
	};
	public static final int[] s0={
		2130968774,
		2130968777,
	};
	public static final int[] v0={
		2130968775,
		2130969391,
		2130969603,
	};
	public static final int[] z0={
		2130968789,
		2130968790,
		2130968791,
		2130968860,
		2130968965,
		2130968966,
		2130968967,
		2130968968,
		2130968969,
		2130968970,
		2130968971,
		2130968972,
		2130968979,
		2130969036,
		2130969407,
		2130969591,
		2130969593,
		2130969719,
		2130969850,
		2130969852,
		2130969853,
		2130969860,
		2130969865,
	};
	public static final int[] A0={
		2130969145,
		2130969146,
	};
	public static final int[] B0={
		16843173,
		16843551,
		16844359,
		2130968626,
		2130969128,
	};
	public static final int[] C0={
		16843015,
		2130968710,
		2130968717,
		2130968718,
	};
	/**
	 * 110 entries. E0, G0 and A1 repeat its unbroken run 2130969147 to 2130969188, though A1's
	 * copy skips 2130969178.
	 */
	public static final int[] D0={
		16842948,
		16842960,
		16842972,
		16842996,
		16842997,
		16842999,
		16843000,
		16843001,
		16843002,
		16843039,
		16843040,
		16843071,
		16843072,
		16843551,
		16843552,
		16843553,
		16843554,
		16843555,
		16843556,
		16843557,
		16843558,
		16843559,
		16843560,
		16843701,
		16843702,
		16843770,
		16843840,
		2130968631,
		2130968665,
		2130968666,
		2130968667,
		2130968735,
		2130968842,
		2130968843,
		2130968921,
		2130969005,
		2130969006,
		2130969007,
		2130969008,
		2130969009,
		2130969010,
		2130969011,
		2130969012,
		2130969013,
		2130969014,
		2130969015,
		2130969016,
		2130969017,
		2130969019,
		2130969020,
		2130969021,
		2130969022,
		2130969023,
		2130969147,
		2130969148,
		2130969149,
		2130969150,
		2130969151,
		2130969152,
		2130969153,
		2130969154,
		2130969155,
		2130969156,
		2130969157,
		2130969158,
		2130969159,
		2130969160,
		2130969161,
		2130969162,
		2130969163,
		2130969164,
		2130969165,
		2130969166,
		2130969167,
		2130969168,
		2130969169,
		2130969170,
		2130969171,
		2130969172,
		2130969173,
		2130969174,
		2130969175,
		2130969176,
		2130969177,
		2130969178,
		2130969179,
		2130969180,
		2130969181,
		2130969182,
		2130969183,
		2130969184,
		2130969185,
		2130969186,
		2130969187,
		2130969188,
		2130969190,
		2130969191,
		2130969195,
		2130969196,
		2130969197,
		2130969198,
		2130969199,
		2130969200,
		2130969439,
		2130969440,
		2130969543,
		2130969550,
		2130969887,
		2130969889,
		2130969910,
	};
	/**
	 * 91 entries. Besides the block it shares with D0, it holds values such as 16842965 to
	 * 16842969, 2130969138 and 2130969207 that D0 does not.
	 */
	public static final int[] E0={
		16842948,
		16842965,
		16842966,
		16842967,
		16842968,
		16842969,
		16842972,
		16843039,
		16843040,
		16843071,
		16843072,
		16843699,
		16843700,
		16843840,
		2130968665,
		2130968666,
		2130968667,
		2130968735,
		2130968839,
		2130968842,
		2130968843,
		2130969005,
		2130969006,
		2130969007,
		2130969008,
		2130969009,
		2130969010,
		2130969011,
		2130969012,
		2130969013,
		2130969014,
		2130969015,
		2130969016,
		2130969017,
		2130969019,
		2130969020,
		2130969021,
		2130969022,
		2130969023,
		2130969138,
		2130969147,
		2130969148,
		2130969149,
		2130969150,
		2130969151,
		2130969152,
		2130969153,
		2130969154,
		2130969155,
		2130969156,
		2130969157,
		2130969158,
		2130969159,
		2130969160,
		2130969161,
		2130969162,
		2130969163,
		2130969164,
		2130969165,
		2130969166,
		2130969167,
		2130969168,
		2130969169,
		2130969170,
		2130969171,
		2130969172,
		2130969173,
		2130969174,
		2130969175,
		2130969176,
		2130969177,
		2130969178,
		2130969179,
		2130969180,
		2130969181,
		2130969182,
		2130969183,
		2130969184,
		2130969185,
		2130969186,
		2130969187,
		2130969188,
		2130969190,
		2130969191,
		2130969195,
		2130969196,
		2130969197,
		2130969198,
		2130969199,
		2130969200,
		2130969207,
	};
	public static final int[] F0={
		2130968845,
		2130969554,
	};
	/**
	 * Equals D0 with 16843189, 16843190 and 2130968902 added and 2130969910 dropped, giving 112
	 * entries. An edit meant for both has to be made twice, because neither array refers to the
	 * other.
	 */
	public static final int[] G0={
		16842948,
		16842960,
		16842972,
		16842996,
		16842997,
		16842999,
		16843000,
		16843001,
		16843002,
		16843039,
		16843040,
		16843071,
		16843072,
		16843189,
		16843190,
		16843551,
		16843552,
		16843553,
		16843554,
		16843555,
		16843556,
		16843557,
		16843558,
		16843559,
		16843560,
		16843701,
		16843702,
		16843770,
		16843840,
		2130968631,
		2130968665,
		2130968666,
		2130968667,
		2130968735,
		2130968842,
		2130968843,
		2130968902,
		2130968921,
		2130969005,
		2130969006,
		2130969007,
		2130969008,
		2130969009,
		2130969010,
		2130969011,
		2130969012,
		2130969013,
		2130969014,
		2130969015,
		2130969016,
		2130969017,
		2130969019,
		2130969020,
		2130969021,
		2130969022,
		2130969023,
		2130969147,
		2130969148,
		2130969149,
		2130969150,
		2130969151,
		2130969152,
		2130969153,
		2130969154,
		2130969155,
		2130969156,
		2130969157,
		2130969158,
		2130969159,
		2130969160,
		2130969161,
		2130969162,
		2130969163,
		2130969164,
		2130969165,
		2130969166,
		2130969167,
		2130969168,
		2130969169,
		2130969170,
		2130969171,
		2130969172,
		2130969173,
		2130969174,
		2130969175,
		2130969176,
		2130969177,
		2130969178,
		2130969179,
		2130969180,
		2130969181,
		2130969182,
		2130969183,
		2130969184,
		2130969185,
		2130969186,
		2130969187,
		2130969188,
		2130969190,
		2130969191,
		2130969195,
		2130969196,
		2130969197,
		2130969198,
		2130969199,
		2130969200,
		2130969439,
		2130969440,
		2130969543,
		2130969550,
		2130969887,
		2130969889,
	};
	public static final int[] H0={
		2130969127,
		2130969717,
	};
	public static final int[] I0={
		16842931,
		2130969142,
		2130969143,
		2130969144,
		2130969189,
		2130969201,
		2130969202,
	};
	public static final int[] J0={
		2130968639,
		2130968884,
		2130968885,
		2130968886,
		2130968887,
		2130968888,
		2130968889,
		2130968891,
		2130968892,
	};
	public static final int[] K0={
		2130968636,
		2130968637,
		2130968664,
		2130968797,
		2130968926,
		2130969040,
		2130969632,
		2130969828,
	};
	/**
	 * One entry, the value 2130968941, which also sits in do_ and eight other arrays.
	 */
	public static final int[] L0={
		2130968941,
	};
	public static final int[] M0={
		2130968788,
		2130968941,
		2130968973,
		2130969052,
		2130969617,
		2130969621,
	};
	public static final int[] N0={
		2130968668,
		2130968669,
	};
	public static final int[] Q0={
		16842766,
		2130968656,
		2130968657,
		2130968680,
		2130968941,
		2130968954,
		2130968985,
		2130968986,
		2130969052,
		2130969065,
		2130969405,
		2130969563,
		2130969586,
		2130969604,
		2130969607,
		2130969617,
		2130969903,
	};
	/**
	 * Its single value is the first entry of N0, so g1[0] == N0[0].
	 */
	public static final int[] g1={
		2130968668
	};
	public static final int[] i1={
		2130969116,
		2130969221,
	};
	public static final int[] l1={
		2130969026,
		2130969027,
		2130969028,
		2130969029,
		2130969030,
		2130969031,
		2130969032,
	};
	public static final int[] m1={
		16844082,
		16844083,
		16844095,
		16844143,
		16844144,
		2130969024,
		2130969033,
		2130969034,
		2130969035,
		2130969894,
	};
	public static final int[] n1={
		16843017,
		16843264,
		2130969037,
	};
	public static final int[] r1={
		16843165,
		16843166,
		16843169,
		16843170,
		16843171,
		16843172,
		16843265,
		16843275,
		16844048,
		16844049,
		16844050,
		16844051,
	};
	public static final int[] s1={
		16843173,
		16844052,
	};
	public static final int[] t1={
		2130968628,
		2130968704,
		2130968861,
		2130968881,
		2130969524,
		2130969587,
		2130969588,
		2130969589,
		2130969912,
	};
	public static final int[] u1={
		2130969526,
		2130969528,
		2130969529,
		2130969532,
	};
	/**
	 * w1 and y1 each equal v1 without 16843552 and 16843553, followed by four more values. w1 adds
	 * 2130969914 to 2130969917, while y1 adds 2130969913 to 2130969916, so the two differ only at
	 * their first and last added value.
	 */
	public static final int[] v1={
		16843551,
		16843552,
		16843553,
		16843554,
		16843555,
		16843556,
		16843557,
		16843558,
		16843559,
		16843560,
		16843770,
		16843840,
		2130968883,
		2130969039,
		2130969439,
		2130969441,
		2130969887,
		2130969889,
	};
	public static final int[] w1={
		16843551,
		16843554,
		16843555,
		16843556,
		16843557,
		16843558,
		16843559,
		16843560,
		16843770,
		16843840,
		2130968883,
		2130969039,
		2130969439,
		2130969441,
		2130969887,
		2130969889,
		2130969914,
		2130969915,
		2130969916,
		2130969917,
	};
	public static final int[] x1={
		2130968883,
		2130968921,
		2130969039,
		2130969125,
		2130969441,
		2130969543,
		2130969545,
		2130969546,
		2130969547,
		2130969548,
		2130969625,
		2130969887,
	};
	public static final int[] y1={
		16843551,
		16843554,
		16843555,
		16843556,
		16843557,
		16843558,
		16843559,
		16843560,
		16843770,
		16843840,
		2130968883,
		2130969039,
		2130969439,
		2130969441,
		2130969887,
		2130969889,
		2130969913,
		2130969914,
		2130969915,
		2130969916,
	};
	public static final int[] z1={
		2130969039,
		2130969441,
		2130969442,
		2130969443,
		2130969517,
		2130969519,
		2130969520,
		2130969891,
		2130969892,
		2130969893,
	};
	/**
	 * 68 entries: nine lower-range values, then a higher-range block shared with D0 that skips
	 * 2130969178, ending with four values from 2130969404 to 2130969417.
	 */
	public static final int[] A1={
		16842948,
		16842996,
		16842997,
		16842999,
		16843000,
		16843001,
		16843002,
		16843701,
		16843702,
		2130968665,
		2130968666,
		2130968667,
		2130968735,
		2130968842,
		2130968843,
		2130969147,
		2130969148,
		2130969149,
		2130969150,
		2130969151,
		2130969152,
		2130969153,
		2130969154,
		2130969155,
		2130969156,
		2130969157,
		2130969158,
		2130969159,
		2130969160,
		2130969161,
		2130969162,
		2130969163,
		2130969164,
		2130969165,
		2130969166,
		2130969167,
		2130969168,
		2130969169,
		2130969170,
		2130969171,
		2130969172,
		2130969173,
		2130969174,
		2130969175,
		2130969176,
		2130969177,
		2130969179,
		2130969180,
		2130969181,
		2130969182,
		2130969183,
		2130969184,
		2130969185,
		2130969186,
		2130969187,
		2130969188,
		2130969190,
		2130969191,
		2130969195,
		2130969196,
		2130969197,
		2130969198,
		2130969199,
		2130969200,
		2130969404,
		2130969409,
		2130969413,
		2130969417,
	};
	public static final int[] B1={
		16842927,
		16842948,
		16843046,
		16843047,
		16843048,
		2130968907,
		2130968915,
		2130969410,
		2130969616,
	};
	public static final int[] C1={
		16842931,
		16842996,
		16842997,
		16843137,
	};
	public static final int[] D1={
		2130969079,
		2130969083,
	};
	public static final int[] E1={
		16843436,
		16843437,
	};
	public static final int[] F1={
		2130968649,
		2130968650,
		2130968651,
		2130968652,
	};
	public static final int[] G1={
		2130969363,
		2130969364,
		2130969365,
		2130969366,
		2130969367,
		2130969368,
	};
	public static final int[] H1={
		16843296,
	};
	public static final int[] J1={
		16842964,
		16843191,
		16843192,
		16843193,
		16843194,
		16843237,
		2130968656,
		2130968657,
		2130968869,
		2130968941,
		2130969066,
		2130969068,
		2130969069,
		2130969070,
		2130969072,
		2130969073,
		2130969586,
		2130969604,
		2130969607,
		2130969720,
		2130969721,
	};
	public static final int[] d2={
		2130968737,
		2130969602,
		2130969624,
	};
	public static final int[] h2={
		16843277,
		2130968893,
		2130968894,
		2130968895,
		2130968896,
		2130969514,
		2130969576,
		2130969935,
		2130969936,
		2130969937,
	};
	public static final int[] q2={
		16843191,
		16843192,
		16843193,
		16843194,
		2130969097,
		2130969109,
		2130969110,
		2130969117,
		2130969118,
		2130969122,
	};
	public static final int[] B2={
		16843237,
		2130968730,
		2130968739,
		2130968741,
		2130968742,
		2130968743,
		2130969586,
		2130969604,
		2130969607,
		2130969714,
		2130969720,
		2130969721,
	};
	/**
	 * Identical in content to G2, while d4 holds only its second value. As with goto_ and Z3,
	 * these are separate objects, so testing them for equality needs Arrays.equals rather than ==.
	 */
	public static final int[] C2={
		2130968717,
		2130969904,
	};
	public static final int[] F2={
		2130968908,
		2130968913,
		2130968914,
		2130968916,
	};
	public static final int[] G2={
		2130968717,
		2130969904,
	};
	/**
	 * Both values recur in instanceof_, t, Q0, J1, B2, l3, L3 and W4, and 2130969604 alone also
	 * appears in i3.
	 */
	public static final int[] J2={
		2130969604,
		2130969607,
	};
	public static final int[] M2={
		16843958,
		16844159,
		2130969219,
	};
	public static final int[] Q2={
		16842804,
		16844159,
		2130969219,
	};
	public static final int[] U2={
		2130968776,
		2130969126,
	};
	public static final int[] V2={
		2130969508,
		2130969729,
		2130969851,
	};
	/**
	 * Five of its six values reappear in a3, but its last, 16843232, does not; a3 goes from
	 * 16843231 straight to 16843233.
	 */
	public static final int[] Z2={
		16842766,
		16842960,
		16843156,
		16843230,
		16843231,
		16843232,
	};
	public static final int[] a3={
		16842754,
		16842766,
		16842960,
		16843014,
		16843156,
		16843230,
		16843231,
		16843233,
		16843234,
		16843235,
		16843236,
		16843237,
		16843375,
		2130968589,
		2130968609,
		2130968611,
		2130968627,
		2130968846,
		2130969072,
		2130969073,
		2130969516,
		2130969611,
		2130969872,
	};
	public static final int[] b3={
		16842926,
		16843052,
		16843053,
		16843054,
		16843055,
		16843056,
		16843057,
		2130969562,
		2130969722,
	};
	public static final int[] c3={
		2130969418,
		2130969419,
		2130969420,
		2130969421,
		2130969422,
		2130969423,
	};
	public static final int[] d3={
		2130968631,
		2130968921,
		2130969438,
		2130969440,
		2130969543,
		2130969887,
	};
	public static final int[] e3={
		2130969518,
		2130969521,
	};
	public static final int[] f3={
		2130968634,
		2130968882,
		2130969138,
		2130969424,
		2130969439,
		2130969618,
	};
	public static final int[] g3={
		2130968897,
		2130969139,
	};
	public static final int[] h3={
		2130969771,
		2130969772,
		2130969773,
	};
	public static final int[] i3={
		16843093,
		16843097,
		16843173,
		2130969362,
		2130969604,
	};
	public static final int[] j3={
		2130968656,
		2130968941,
		2130969095,
		2130969096,
		2130969101,
		2130969102,
		2130969106,
		2130969107,
		2130969108,
		2130969120,
		2130969121,
		2130969122,
		2130969131,
		2130969411,
	};
	public static final int[] k3={
		2130969045,
		2130969104,
		2130969412,
	};
	public static final int[] l3={
		16842931,
		16842964,
		16842973,
		16843039,
		2130968686,
		2130968913,
		2130968914,
		2130968932,
		2130968941,
		2130969045,
		2130969096,
		2130969098,
		2130969100,
		2130969101,
		2130969102,
		2130969103,
		2130969109,
		2130969110,
		2130969111,
		2130969112,
		2130969113,
		2130969114,
		2130969115,
		2130969119,
		2130969122,
		2130969123,
		2130969411,
		2130969604,
		2130969607,
		2130969723,
		2130969724,
		2130969725,
		2130969726,
		2130969873,
	};
	public static final int[] m3={
		2130968773,
		2130969770,
	};
	public static final int[] n3={
		2130968918,
		2130968919,
		2130968920,
		2130969218,
		2130969400,
		2130969408,
		2130969444,
		2130969512,
		2130969522,
		2130969874,
		2130969875,
		2130969876,
	};
	public static final int[] o3={
		16843126,
		16843465,
		2130969523,
	};
	public static final int[] p3={
		2130969711,
	};
	public static final int[] q3={
		16842972,
		16843551,
		2130969178,
		2130969439,
		2130969910,
	};
	public static final int[] r3={
		2130969391,
	};
	public static final int[] t3={
		2130969415,
		2130969906,
	};
	public static final int[] u3={
		2130969525,
		2130969531,
	};
	public static final int[] v3={
		16842948,
		16842987,
		16842993,
		2130968987,
		2130968988,
		2130968989,
		2130968990,
		2130968991,
		2130969140,
		2130969585,
		2130969630,
		2130969703,
	};
	public static final int[] w3={
		2130969087,
	};
	public static final int[] x3={
		2130968675,
	};
	public static final int[] z3={
		16842970,
		16843039,
		16843296,
		16843364,
		2130968778,
		2130968838,
		2130968898,
		2130969042,
		2130969075,
		2130969137,
		2130969571,
		2130969572,
		2130969595,
		2130969596,
		2130969727,
		2130969736,
		2130969911,
	};
	/**
	 * Ten values from 2130968864 to 2130968874 with 2130968869 skipped; that value is found in J1.
	 */
	public static final int[] A3={
		2130968864,
		2130968865,
		2130968866,
		2130968867,
		2130968868,
		2130968870,
		2130968871,
		2130968872,
		2130968873,
		2130968874,
	};
	public static final int[] L3={
		2130968853,
		2130968854,
		2130968855,
		2130968856,
		2130968857,
		2130968858,
		2130968859,
		2130969604,
		2130969607,
		2130969720,
		2130969721,
	};
	public static final int[] M3={
		16842766,
		16842788,
		16843078,
		16843486,
		16843487,
		2130969043,
		2130969044,
		2130969129,
		2130969130,
		2130969829,
		2130969830,
		2130969831,
		2130969832,
		2130969833,
		2130969840,
		2130969841,
		2130969842,
		2130969846,
		2130969878,
		2130969879,
		2130969880,
		2130969882,
	};
	public static final int[] N3={
		2130969627,
		2130969628,
		2130969629,
	};
	public static final int[] O3={
		16843039,
		2130968610,
		2130968632,
		2130968653,
		2130968656,
		2130968657,
		2130968941,
		2130969401,
	};
	public static final int[] X3={
		16842930,
		16843126,
		16843131,
		16843362,
		2130969557,
	};
	public static final int[] Y3={
		16842960,
		2130968844,
	};
	public static final int[] Z3={
		16843036,
		16843156,
		16843157,
		16843158,
		16843532,
		16843533,
	};
	public static final int[] a4={
		16843161,
	};
	public static final int[] b4={
		2130968899,
	};
	public static final int[] c4={
		16843044,
		16843045,
		16843074,
		2130969619,
		2130969635,
		2130969738,
		2130969739,
		2130969741,
		2130969834,
		2130969835,
		2130969836,
		2130969877,
		2130969884,
		2130969885,
	};
	public static final int[] d4={
		2130969904,
	};
	public static final int[] e4={
		16842754,
		16842994,
		16843087,
	};
	/**
	 * 26 entries, consecutive from 2130969742 to 2130969763, then 2130969765, then 2130969767 to
	 * 2130969769, so 2130969764 and 2130969766 are absent.
	 */
	public static final int[] f4={
		2130969742,
		2130969743,
		2130969744,
		2130969745,
		2130969746,
		2130969747,
		2130969748,
		2130969749,
		2130969750,
		2130969751,
		2130969752,
		2130969753,
		2130969754,
		2130969755,
		2130969756,
		2130969757,
		2130969758,
		2130969759,
		2130969760,
		2130969761,
		2130969762,
		2130969763,
		2130969765,
		2130969767,
		2130969768,
		2130969769,
	};
	/**
	 * Twelve lower-range values followed by four higher-range ones, each of which also appears in
	 * public_.
	 */
	public static final int[] G4={
		16842901,
		16842902,
		16842903,
		16842904,
		16842906,
		16842907,
		16843105,
		16843106,
		16843107,
		16843108,
		16843692,
		16844165,
		2130969025,
		2130969034,
		2130969774,
		2130969824,
	};
	public static final int[] U4={
		2130969819,
	};
	/**
	 * 65 entries, all from the higher range except the first five. J2's two values sit near the
	 * end, followed by 2130969705 to 2130969709 and 2130969733 to 2130969735.
	 */
	public static final int[] W4={
		16842766,
		16842906,
		16843039,
		16843071,
		16843088,
		2130968693,
		2130968694,
		2130968695,
		2130968696,
		2130968697,
		2130968698,
		2130968699,
		2130968700,
		2130968701,
		2130968702,
		2130968703,
		2130968875,
		2130968876,
		2130968877,
		2130968878,
		2130968879,
		2130968880,
		2130968946,
		2130968947,
		2130968948,
		2130968949,
		2130968950,
		2130968951,
		2130968955,
		2130968956,
		2130968957,
		2130968958,
		2130968959,
		2130968960,
		2130968961,
		2130968964,
		2130969047,
		2130969048,
		2130969049,
		2130969050,
		2130969057,
		2130969058,
		2130969059,
		2130969060,
		2130969538,
		2130969539,
		2130969540,
		2130969541,
		2130969542,
		2130969551,
		2130969552,
		2130969553,
		2130969559,
		2130969560,
		2130969561,
		2130969604,
		2130969607,
		2130969705,
		2130969706,
		2130969707,
		2130969708,
		2130969709,
		2130969733,
		2130969734,
		2130969735,
	};
	public static final int[] i6={
		16842804,
		2130968952,
		2130968953,
	};
	/**
	 * 30 entries; its six consecutive values 2130968847 to 2130968852 are the same run that do_
	 * holds.
	 */
	public static final int[] m6={
		16842927,
		16843072,
		2130968711,
		2130968786,
		2130968787,
		2130968847,
		2130968848,
		2130968849,
		2130968850,
		2130968851,
		2130968852,
		2130969239,
		2130969240,
		2130969402,
		2130969411,
		2130969506,
		2130969507,
		2130969557,
		2130969728,
		2130969730,
		2130969731,
		2130969850,
		2130969854,
		2130969855,
		2130969856,
		2130969857,
		2130969858,
		2130969859,
		2130969861,
		2130969862,
	};
	public static final int[] n6={
		16842804,
		16842904,
		16842965,
		16842998,
		16843071,
		16843072,
		16843087,
		2130968656,
	};
	/**
	 * Eleven lower-range values, each also present in both v1 and D0.
	 */
	public static final int[] o6={
		16843552,
		16843553,
		16843554,
		16843555,
		16843556,
		16843557,
		16843558,
		16843559,
		16843560,
		16843770,
		16843840,
	};
	public static final int[] p6={
		16842960,
		2130968646,
		2130968840,
		2130968841,
		2130968936,
		2130969139,
		2130969436,
		2130969543,
		2130969704,
		2130969886,
		2130969888,
	};
	public static final int[] q6={
		2130968844,
		2130969581,
		2130969582,
		2130969583,
		2130969584,
	};
	public static final int[] r6={
		16842752,
		16842970,
		2130969527,
		2130969530,
		2130969826,
	};
	/**
	 * All three values appear in J1, which lists 16842964 first and 2130968656 and 2130968657
	 * later.
	 */
	public static final int[] s6={
		16842964,
		2130968656,
		2130968657,
	};
	/**
	 * One value, 16842948, which is also the first entry of D0, E0, G0, A1 and v3.
	 */
	public static final int[] t6={
		16842948,
	};
	/**
	 * Its first value, 16842960, also opens this_, Y3 and p6.
	 */
	public static final int[] u6={
		16842960,
		16842994,
		16842995,
	};
}
