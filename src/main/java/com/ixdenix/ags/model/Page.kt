package com.ixdenix.ags.model

/**
 * total is passed in separately from list, so it need not equal list size.
 */
open class Page<T>(
    val total: Int
) {

    // falls back to an empty list if the field is null
    var list: List<T> = listOf()
        get() = field ?: listOf()

}
