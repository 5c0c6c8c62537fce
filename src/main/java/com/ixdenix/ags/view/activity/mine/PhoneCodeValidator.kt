package com.ixdenix.ags.view.activity.mine

import app.log.InputValidator

internal val PhoneCodeValidator: (String) -> Boolean = { InputValidator.isFourDigitCode(it) }
