/*
 * Groups integer code-type constants in a companion object, so they are read as compile-time
 * values without an instance.
 */
package com.ixdenix.ags.model

class CODETYPE {
    companion object{
        const val CODETYPE_SUBMITEDITINFO = 4
        const val CODETYPE_CREATEUSER = 5
    }
}
