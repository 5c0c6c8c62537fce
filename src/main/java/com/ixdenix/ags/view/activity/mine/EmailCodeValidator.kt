package com.ixdenix.ags.view.activity.mine

import app.log.InputValidator

/**
 * The code field is valid only when InputValidator.isFourDigitCode accepts it.
 */
internal val EmailCodeValidator: (String) -> Boolean = { InputValidator.isFourDigitCode(it) }
