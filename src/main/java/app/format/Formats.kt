/*
 * Top-level forwarders to ContextUtils and DateUtils, offered as plain functions and as
 * extensions; @file:JvmName makes Java callers see them as static methods of Formats.
 */
@file:JvmName("Formats")

package app.format

import android.content.Context

// The helpers of ContextUtils and DateUtils in the two forms their callers use: plain and extension.

fun showToast(context: Context, message: String?) = ContextUtils.showToast(context, message)

/**
 * On the JVM this extension compiles to showToast(Context, String), the same signature as the
 * plain function above, so it needs another JVM name.
 */
@JvmName("showToastOn")
fun Context.showToast(message: String?) = ContextUtils.showToast(this, message)

fun showToastResId(context: Context, resId: Int) = ContextUtils.showToastResId(context, resId)

fun isLandscape(context: Context): Boolean = ContextUtils.isLandscape(context)

/** Whole pixels, for margins and sizes. */
fun Context.dpToPx(dp: Float): Int = ContextUtils.dpToPx(this, dp).toInt()

fun formatFloat(value: Number, decimals: Int): String = DateUtils.formatFloat(value, decimals)

/**
 * This one has no clash, because a Float receiver compiles to a primitive float, not a Number; it
 * is only renamed for Java callers.
 */
@JvmName("formatFloatOf")
fun Float.formatFloat(decimals: Int): String = DateUtils.formatFloat(this, decimals)

/**
 * A member always wins over an extension, but the member toString() takes no argument, so this
 * one-argument form is still reached.
 */
fun Float.toString(decimals: Int): String = DateUtils.formatFloat(this, decimals)

fun formatDouble(value: Double, decimals: Int): String = DateUtils.formatDouble(value, decimals)

/**
 * It needs another JVM name for the same reason as showToastOn: it has the same (double, int)
 * signature as formatDouble above.
 */
@JvmName("formatDoubleOf")
fun Double.formatDouble(decimals: Int): String = DateUtils.formatDouble(this, decimals)

fun formatMillis(millis: Long, pattern: String): String = DateUtils.formatMillis(millis, pattern)

/**
 * It is renamed because it would share the (long, String) signature of formatMillis above.
 */
@JvmName("formatMillisOf")
fun Long.formatMillis(pattern: String): String = DateUtils.formatMillis(this, pattern)
