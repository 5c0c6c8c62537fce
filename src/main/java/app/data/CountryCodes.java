/*
 * Pairs dialling prefixes with lengths by index: countryCodes[i] goes with numberLengths[i], and
 * both arrays hold eleven entries.
 */
package app.data;

public class CountryCodes {
    public static final int[] numberLengths = new int[] {
            11, // CN
            9, 10, 10, 11, 9, 10,
            9, 10,
            9, 11
    };
    public static final String[] countryCodes = new String[] {
            "+86", // CN
            "+66", "+82", "+81", "+55", "+84", "+91", "+60", "+90",
            "+886", // Taiwan
            "+598" // Uruguay
    };
}
