/*
 * Holds one server entry's fields, mostly as text, with only tcp and udp typed as booleans.
 */
package com.sydetia.socks5.ui.ext

/**
 * Only id is read-only; equality and hashing compare all twenty fields, so changing any var
 * changes the hash.
 */
data class ListServersData(
    val id: String,
    var cc: String,
    var country: String,
    var credentials: String,
    var description: String,
    var dualstack: String,
    var endpoint: String,
    var extra: String,
    var hostname: String,
    var ipv4: String,
    var ipv6: String,
    var latency: String,
    var location: String,
    var score: String,
    var speed: String,
    var tcp: Boolean,
    var tport: String,
    var type: String,
    var udp: Boolean,
    var uport: String
)
