/*
 * Holds signed prepay fields, all kept as strings, timestamp included.
 */
package com.ixdenix.ags.model

data class PayOrder(
    val appid: String,
    val partnerid: String,
    val prepayid:String,
    val noncestr: String,
    val timestamp:String,
    val sign: String
)
