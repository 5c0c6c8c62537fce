package com.mapbox.common.location

import com.mapbox.bindgen.Value

/**
 * Convert [Float] to [Value], replacing null as [Value.nullValue]
 */
fun Float?.toValue(): Value = this?.let { Value.valueOf(it.toDouble()) } ?: Value.nullValue()

/**
 * Convert [Long] to [Value], replacing null as [Value.nullValue]
 */
fun Long?.toValue(): Value = this?.let { Value.valueOf(it) } ?: Value.nullValue()

/**
 * Convert [String] to [Value], replacing null as [Value.nullValue]
 */
fun String?.toValue(): Value = this?.let { Value.valueOf(it) } ?: Value.nullValue()

/**
 * Convert [HashMap] to [Value], replacing null as [Value.nullValue]
 */
fun HashMap<String, Value>?.toValue(): Value = this?.let { Value.valueOf(it) } ?: Value.nullValue()

/**
 * Convert [List] to [Value], replacing null as [Value.nullValue]
 */
fun List<Value>?.toValue(): Value = this?.let { Value.valueOf(it) } ?: Value.nullValue()
