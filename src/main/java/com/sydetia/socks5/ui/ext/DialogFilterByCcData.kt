/*
 * Immutable record pairing a cc value with display text and an optional flag.
 */
package com.sydetia.socks5.ui.ext

data class DialogFilterByCcData(
    val cc: String,
    val flag: Int? = null,
    val text: String
)
