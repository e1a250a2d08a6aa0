package com.sydetia.socks5

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydetia.backend.BackendServer
import com.sydetia.socks5.ui.ext.ListServersData
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A stored server. */
fun storedServer(id: String, host: String, port: Int, type: String = "GP", cred: String = "", cc: String = "us", dual: String = "IPv4") =
    ListServersData(id, cc, "Country $cc", cred, "Desc $id", dual, host, "", host, host, "", "", "Loc $id", "", "", true, "$port", type, false, "")

/** Waits for the dashboard, then opens an entry of its menu. */
fun ComposeTestRule.openFromMenu(item: String) {
    waitForText("Country:", substring = true)
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(item).performClick()
}

/** Waits until the screen showing [left] is gone and the dashboard shows [shows]. */
fun ComposeTestRule.awaitDashboardAfter(left: String, shows: String) = waitUntil(15_000) {
    // Each text maps to whether no node shows it; the wanted result is the left screen gone, with
    // the dashboard's Country label and shows both present.
    listOf(left, "Country:", shows).map { onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty() } == listOf(true, false, false)
}

/**
 * Runs on a 1000dp-tall screen, giving the lists room to lay out every entry the tests wait for.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ServersHistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: BackendServer
    private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))
    private val ctx get() = TestEnv.context

    @Before fun setUp() { backend = TestEnv.startBackend() }
    @After fun tearDown() { backend.stop(); listener.close() }

    /** Edits a list that loading stored. */
    private fun editStored(key: String, edit: (List<ListServersData>) -> Unit) {
        // The anonymous TypeToken keeps the List element type for Gson; edit changes entries in
        // place, so the parsed list and the fields it touches must be mutable.
        val list = Gson().fromJson<List<ListServersData>>(Utils.loadPrefs(ctx, key), object : TypeToken<List<ListServersData>>() {}.type)
        edit(list)
        Utils.savePrefs(ctx, key, Gson().toJson(list))
    }

    /**
     * All text parts of the node's merged text; in the server list the last one is the latency
     * reading.
     */
    private fun texts(node: String) = compose.onNodeWithText(node).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
    /**
     * Waits until no "..." placeholder is left, taken as every ping having answered.
     */
    private fun pinged() = compose.waitUntil(10_000) { compose.onAllNodesWithText("...").fetchSemanticsNodes().isEmpty() }
    private fun selected() = Gson().fromJson(Utils.loadPrefs(ctx, "SELECT-SERVER"), ListServersData::class.java)

    @Test fun serverListsShowLatencyAndFilterByCountry() {
        ActivityScenario.launch(ActivityMain::class.java).use {
            compose.waitForText("Country:", substring = true)
            editStored("DATA-SERVERSGP") { it[0].tport = "${listener.localPort}" }
            compose.openFromMenu("Servers")
            (2..6).map { "127.0.0.$it" }.forEach { compose.waitForText(it) }
            pinged()
            assertTrue(texts("127.0.0.2").last().removeSuffix("ms").toInt() < 999)
            assertEquals("999ms", texts("127.0.0.5").last())

            compose.onNodeWithText("Filter: all").performClick()
            compose.onNodeWithText("Germany").performClick()
            compose.onNodeWithText("Apply").performClick()
            compose.waitForText("Filter: de")
            compose.onNodeWithText("127.0.0.3").assertExists()
            listOf("127.0.0.2", "127.0.0.5").forEach { compose.onNodeWithText(it).assertDoesNotExist() }

            compose.onNodeWithText("Filter: de").performClick()
            compose.onNodeWithText("All").performClick()
            compose.onNodeWithText("Apply").performClick()
            compose.waitForText("127.0.0.6")
            compose.onNodeWithText("127.0.0.2").assertExists()
        }
    }

    @Test fun selectingServerStoresResolvedEndpointAndDashboardShowsIt() {
        ActivityScenario.launch(ActivityMain::class.java).use {
            compose.waitForText("Country:", substring = true)
            // The hostname is resolved when the entry is selected, so SELECT-SERVER holds the SE
            // server se-sg-1 with endpoint 127.0.0.1.
            editStored("DATA-SERVERSSE") { it[0].hostname = "localhost" }
            compose.openFromMenu("Servers")
            compose.waitForText("localhost")
            compose.onNodeWithText("localhost").performClick()
            compose.awaitDashboardAfter("Filter:", "localhost")
            assertEquals("se-sg-1", selected().id)
            assertEquals("127.0.0.1", selected().endpoint)
        }
    }

    /** An unresolvable name stores nothing and says so; an IPv6 literal is its own endpoint. */
    @Test fun serverSelectionEndpointRules() {
        ActivityScenario.launch(ActivityMain::class.java).use {
            compose.waitForText("Country:", substring = true)
            editStored("DATA-SERVERSGP") { it[0].hostname = "nosuchhost.invalid"; it[1].hostname = "::1" }
            compose.openFromMenu("Servers")
            compose.waitForText("nosuchhost.invalid")
            compose.onNodeWithText("nosuchhost.invalid").performClick()
            compose.waitForText("Cannot resolve server!")
            // A failed resolve leaves SELECT-SERVER empty and stays on the servers screen, where
            // the next entry can be chosen.
            assertEquals("", Utils.loadPrefs(ctx, "SELECT-SERVER"))
            compose.onNodeWithText("::1").performClick()
            compose.waitForText("Country:", substring = true)
            assertEquals("::1", selected().endpoint)
        }
    }

    @Test fun historyShowsNewestFirstAndSelectingReselects() {
        val now = System.currentTimeMillis()
        // old is one day (86,400,000 ms) before now and v6 one hour before; all three are saved
        // out of order as old, new, v6.
        val old = ScreenHistoryData(storedServer("h-old", "127.0.0.3", 9), now - 86_400_000, "u-old")
        val new = ScreenHistoryData(storedServer("h-new", "127.0.0.2", listener.localPort, "SE", "[S5]|alice|secret", "de"), now, "u-new")
        val v6 = ScreenHistoryData(storedServer("h-v6", "127.0.0.4", 9, dual = "IPv6"), now - 3_600_000, "u-v6")
        Utils.savePrefs(ctx, "DATA-HISTORY", Gson().toJson(listOf(old, new, v6)))
        ActivityScenario.launch(ActivityMain::class.java).use {
            compose.openFromMenu("History")
            // An IPv6 dualstack entry shows "[::]" after its host.
            compose.waitForText("127.0.0.4 [::]")
            val tops = listOf("127.0.0.2:${listener.localPort}", "127.0.0.4 [::]", "127.0.0.3")
                .map { compose.onNodeWithText(it, substring = true).fetchSemanticsNode().boundsInRoot.top }
            // Sorted tops mean the on-screen order new, v6, old: newest first.
            assertEquals(tops.sorted(), tops)
            compose.onNodeWithText("→ ${Utils.formatDateTime(now)}", substring = true).assertExists()
            pinged()
            // Only the row pinging the listener gets a real reading, while the two entries on port
            // 9 show 999.
            assertEquals(2, compose.onAllNodesWithText("999").fetchSemanticsNodes().size)
            assertTrue(texts("[S5] 127.0.0.2:${listener.localPort}").first().toInt() < 999)

            compose.onNodeWithText("127.0.0.3").performClick()
            compose.awaitDashboardAfter("History", "Loc h-old")
            // Selecting a history entry stores its server exactly as Gson serialises it.
            assertEquals(Gson().toJson(old.server), Utils.loadPrefs(ctx, "SELECT-SERVER"))
        }
    }
}
