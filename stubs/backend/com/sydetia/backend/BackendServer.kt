// Stands in for the app's backend (the server behind Utils.requestUrlX, reached through the
// BACKEND-URL setting): a small working server on the JDK's HTTP server, bound to 127.0.0.1,
// answering from its data file stubs/backend/data/config.json.
package com.sydetia.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sydetia.security.Crypto
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer(private val port: Int = 0) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var data = JSONObject()
    /** The `publish` texts of PUBLISH requests (magicnum 7), oldest first. */
    val published: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** The decrypted IAP requests (magicnum 2), oldest first. */
    val orders: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** The CONNECT answer for a host that the data's "connect" map does not name. */
    @Volatile var connectAnswer: String = ""

    /** Loads the data file and listens on 127.0.0.1; returns the port. */
    fun start(): Int {
        data = JSONObject(
            File("stubs/backend/data/config.json").takeIf { it.isFile }?.readText()
                ?: javaClass.getResourceAsStream("/backend/data/config.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("stubs/backend/data/config.json not found")
        )
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/") { ex ->
            try {
                val out = runCatching { answer(ex) }.getOrDefault("").toByteArray()
                ex.sendResponseHeaders(200, if (out.isEmpty()) -1 else out.size.toLong())
                if (out.isNotEmpty()) ex.responseBody.write(out)
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    /** Decrypts the form field `message` and answers by note/magicnum; "" for anything unknown. */
    private fun answer(ex: HttpExchange): String {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val text = Crypto.decryptAes(body.split("&").firstOrNull { it.startsWith("message=") }?.removePrefix("message=") ?: return "")
        if (text.isEmpty()) return ""
        val f = text.split("&").associate { it.substringBefore('=') to it.substringAfter('=', "") }
        // publish and console come last and may hold '&' or '=' themselves: they run to the end.
        fun last(name: String) = text.substringAfter("&$name=", "")
        return when {
            f["note"] == "LOADING" -> {
                val src = data.getJSONObject("config")
                val config = JSONObject()
                // Lists and objects of the data file travel as JSON text, as the app stores them.
                src.keys().forEach { k -> src.get(k).let { v -> config.put(k, if (v is JSONArray || v is JSONObject) v.toString() else v) } }
                Crypto.encryptAes(config.put("clientip", ex.remoteAddress.address.hostAddress).toString())
            }
            f["magicnum"] == "6" -> data.optJSONObject("connect")?.optString(f["vpnhostname"].orEmpty(), connectAnswer) ?: connectAnswer
            f["magicnum"] == "7" -> "OK".also { published.add(last("publish")) }
            // An order is recorded but never confirmed.
            f["magicnum"] == "2" -> "FALSE".also { orders.add(text) }
            f["note"] == "CONSOLE" -> data.optString("console") + last("console")
            else -> ""
        }
    }
}

/** Runs the stand-in on port args[0] (default 8765) until the process is stopped. */
fun main(args: Array<String>) {
    val port = BackendServer(args.getOrNull(0)?.toIntOrNull() ?: 8765).start()
    println("Backend stand-in listening on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
