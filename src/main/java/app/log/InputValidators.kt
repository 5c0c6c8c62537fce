/*
 * Validates user input strings; each function requires a whole-string match against one
 * precompiled pattern.
 */
package app.log

import java.util.regex.Pattern

object InputValidators {
  private val emailPattern = Pattern.compile("^\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}$")
  private val nonZeroLeadingDigitsPattern = Pattern.compile("[1-9][0-9]+")
  private val passwordPattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$")
  private val digitsPattern = Pattern.compile("[0-9]+")
  private val wordPattern = Pattern.compile("\\w{1,5}")
  private val idCardPattern = Pattern.compile("\\d{17}[\\dxX]")

  fun isEmail(email: String) = emailPattern.matcher(email).matches()

  /**
   * Needs nine or more digits with a nonzero first digit: "100000000" passes, "012345678" fails.
   */
  fun isQqNumber(qqNumber: String) =
    qqNumber.length >= 9 && nonZeroLeadingDigitsPattern.matcher(qqNumber).matches()

  /** Validates password: field should contain 8 to 16 characters, digits and letters are required. */
  fun isPassword(password: String) = passwordPattern.matcher(password).matches()

  fun isFourDigitCode(code: String) = code.length == 4 && digitsPattern.matcher(code).matches()
}
