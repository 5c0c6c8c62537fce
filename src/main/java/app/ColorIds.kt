/*
 * Lets code name the generated color resource ids as ColorIds.
 */
package app

typealias ColorIds = com.ixdenix.ags.R.color
