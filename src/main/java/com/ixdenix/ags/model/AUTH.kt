/*
 * Groups fixed string codes in a companion object so callers can use them as constants; each value
 * equals its own name.
 */
package com.ixdenix.ags.model

class AUTH {
    companion object {
        const val ALL = "ALL"
        const val RWGL = "RWGL"
        const val JSGG = "JSGG"
        const val CYGL = "CYGL"
        const val FSGG = "FSGG"
        const val SBGL = "SBGL"
        const val JFQGL = "JFQGL"
        const val CKDKMGXX = "CKDKMGXX"
        const val JSYC = "JSYC"
        const val ZHGL = "ZHGL"
        const val CKXTRZ = "CKXTRZ"
        const val TDGL = "TDGL"
    }
}
