package com.sydetia.socks5

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.sydetia.backend.BackendServer
import com.sydetia.lookup.LookupServer

/**
 * Shared set-up: the backend stand-in on 127.0.0.1 with the app's backend setting pointing at it,
 * and beside it the address lookup stand-in (one per test JVM) with LOOKUP-URL pointing at it.
 */
object TestEnv {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val lookupPort by lazy { LookupServer().start() }

    fun startBackend(): BackendServer {
        val backend = BackendServer()
        val port = backend.start()
        Utils.savePrefs(context, "BACKEND-URL", "http://127.0.0.1:$port/")
        useLookup()
        return backend
    }

    fun useLookup() = Utils.savePrefs(context, "LOOKUP-URL", "http://127.0.0.1:$lookupPort/api.php?lookup=")
}

/** Waits (idling the main looper) until a node with this text exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
