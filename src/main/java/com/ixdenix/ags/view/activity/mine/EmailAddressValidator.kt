package com.ixdenix.ags.view.activity.mine

import app.log.InputValidators

/**
 * The address field is valid only when InputValidators.isEmail accepts it.
 */
internal val EmailAddressValidator: (String) -> Boolean = { InputValidators.isEmail(it) }
