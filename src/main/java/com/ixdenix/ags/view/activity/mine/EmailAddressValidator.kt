package com.ixdenix.ags.view.activity.mine

import app.log.InputValidator

/**
 * The address field is valid only when InputValidator.isEmail accepts it.
 */
internal val EmailAddressValidator: (String) -> Boolean = { InputValidator.isEmail(it) }
