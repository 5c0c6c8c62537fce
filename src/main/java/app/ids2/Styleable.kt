/*
 * Lets code name the app's styleable attribute resources as Styleable.
 */
package app.ids2

typealias Styleable = com.ixdenix.ags.R.styleable
