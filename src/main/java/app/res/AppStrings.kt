/*
 * Gives the generated string resource class a shorter name for code.
 */
package app.res

typealias AppStrings = com.ixdenix.ags.R.string
