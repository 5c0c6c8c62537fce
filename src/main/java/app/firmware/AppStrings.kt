/*
 * Lets firmware code name the app's string resources as AppStrings.
 */
package app.firmware

typealias AppStrings = com.ixdenix.ags.R.string
