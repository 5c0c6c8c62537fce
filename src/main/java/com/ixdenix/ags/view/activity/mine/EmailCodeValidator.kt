package com.ixdenix.ags.view.activity.mine

import app.log.InputValidators

/**
 * The code field is valid only when InputValidators.isFourDigitCode accepts it.
 */
internal val EmailCodeValidator: (String) -> Boolean = { InputValidators.isFourDigitCode(it) }
