// Stands in for the outside address lookup of CustomActivity's rows (ListAdapterCustom, reached
// through the LOOKUP-URL setting): a small working server on the JDK's HTTP server, bound to
// 127.0.0.1. For `?lookup=<IPv4 address>` it answers the JSON of the range that holds the address
// (isoCodeCountry, autonomousSystemOrganization, nameCountry), from its own table; any other
// address gets 404.
package com.sydetia.lookup

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LookupServer {
    /** First address, last address, country code, organisation, country name. */
    private val ranges = listOf(
        listOf("127.0.0.0", "127.255.255.255", "US", "Local Test Network", "United States"),
        listOf("192.0.2.0", "192.0.2.255", "DE", "Test Net One", "Germany"),
        listOf("198.51.100.0", "198.51.100.255", "JP", "Test Net Two", "Japan"),
        listOf("203.0.113.0", "203.0.113.255", "GB", "Test Net Three", "United Kingdom")
    )
    private var server: HttpServer? = null

    private fun number(address: String): Long? = address.split(".").takeIf { it.size == 4 }
        ?.fold(0L) { n, part -> n * 256 + (part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null) }

    /** Listens on 127.0.0.1; returns the port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val n = number(query["lookup"].orEmpty())
            val range = ranges.firstOrNull { n != null && n in number(it[0])!!..number(it[1])!! }
            val out = range?.let { JSONObject().put("isoCodeCountry", it[2]).put("autonomousSystemOrganization", it[3]).put("nameCountry", it[4]).toString().toByteArray() }
            ex.sendResponseHeaders(if (out == null) 404 else 200, out?.size?.toLong() ?: -1)
            out?.let { ex.responseBody.write(it) }
            ex.close()
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
