/*
 * Accepts a code only when InputValidators.isFourDigitCode accepts it.
 */
package com.ixdenix.ags.view.activity.mine

import app.log.InputValidators

internal val PhoneCodeValidator: (String) -> Boolean = { InputValidators.isFourDigitCode(it) }
