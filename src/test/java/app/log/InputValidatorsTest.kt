/*
 * Checks each InputValidators rule on a valid input and on the nearest inputs it rejects.
 */
package app.log

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the sign-in, registration and binding screens check their input with. */
class InputValidatorsTest {

    @Test
    fun emailNeedsNameDomainAndTopLevelPart() {
        assertTrue(InputValidators.isEmail("pilot.one+fields@farm-co.example.com"))
        // A domain with no dotted top-level part fails, as does an empty name before @.
        assertFalse(InputValidators.isEmail("pilot@farm"))
        assertFalse(InputValidators.isEmail("@farm.com"))
    }

    @Test
    fun passwordNeedsEightToSixteenLettersAndDigitsMixed() {
        assertTrue(InputValidators.isPassword("abcd1234"))
        // Digits only or letters only fail; 4 and 17 characters fall outside 8 to 16.
        assertFalse(InputValidators.isPassword("12345678"))
        assertFalse(InputValidators.isPassword("abcdefgh"))
        assertFalse(InputValidators.isPassword("ab12"))
        assertFalse(InputValidators.isPassword("abcd1234abcd12345"))
    }

    @Test
    fun codesAndAccountNumbers() {
        // A leading zero is accepted here, unlike in isQqNumber.
        assertTrue(InputValidators.isFourDigitCode("0427"))
        assertFalse(InputValidators.isFourDigitCode("04a7"))
        assertFalse(InputValidators.isFourDigitCode("12345"))
        assertTrue(InputValidators.isQqNumber("123456789"))
        // A leading zero or only eight digits fails.
        assertFalse(InputValidators.isQqNumber("012345678"))
        assertFalse(InputValidators.isQqNumber("12345678"))
    }
}
