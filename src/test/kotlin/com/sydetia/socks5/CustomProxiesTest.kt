/*
 * Compose UI tests for the Custom proxies screen opened from ActivityMain's menu. A local backend
 * is started before each test, and a loopback listener provides a port that answers pings. Entries
 * are written straight into the DATA-CUSTOM preference as a Gson array of ScreenHistoryData and
 * read back the same way, so tests can seed the list and check what a screen action saved. Icons
 * have no text, so the helpers find them by position among the clickable nodes next to the "↓
 * Custom" title or inside a row's text node.
 */
package com.sydetia.socks5

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp") // room for DialogAddProxy's buttons
class CustomProxiesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: BackendServer
    /**
     * A bound listener with a backlog of 50 completes connects, so pings to lp succeed.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val lp = listener.localPort
    private val ctx get() = TestEnv.context

    @Before fun setUp() { backend = TestEnv.startBackend() }
    @After fun tearDown() { backend.stop(); listener.close() }

    /**
     * Overwrites the whole stored list with the given entries, in order.
     */
    private fun store(vararg e: ScreenHistoryData) = Utils.savePrefs(ctx, "DATA-CUSTOM", Gson().toJson(e))
    /**
     * Builds one entry from an id, host, port and credential string. The endpoint defaults to the
     * host and the timestamp to 0.
     */
    private fun entry(id: String, host: String, port: Int, cred: String, time: Long = 0, cc: String = "us", endpoint: String = host) =
        ScreenHistoryData(storedServer(id, host, port, "SE", cred, cc).apply { this.endpoint = endpoint }, time, "u-$id")
    private fun stored() = Gson().fromJson<List<ScreenHistoryData>>(Utils.loadPrefs(ctx, "DATA-CUSTOM"), object : TypeToken<List<ScreenHistoryData>>() {}.type)

    private fun open() { compose.openFromMenu("Custom"); compose.waitForText("↓ Custom", substring = true) }
    // Title bar icons (search clear while searching, add, menu); a row's icons (ping, menu).
    private fun barIcons() = compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasText("↓ Custom", substring = true)))
    /**
     * Clickable children of the node showing row, so one row's icons are found without picking up
     * another row's.
     */
    private fun rowIcons(row: String) = compose.onAllNodes(hasClickAction() and hasParent(hasText(row)))
    /**
     * The add icon is second to last whether or not the search clear icon is shown.
     */
    private fun pickAdd(type: String) { barIcons().run { get(fetchSemanticsNodes().size - 2) }.performClick(); compose.onNodeWithText(type).performClick() }
    private fun menu(item: String) { barIcons().onLast().performClick(); compose.onNodeWithText(item).performClick() }
    private fun rowAction(row: String, action: String) { rowIcons(row).onLast().performClick(); compose.onNodeWithText(action).performClick() }
    /**
     * Returns every row's text in screen order by sorting on the top edge, since node order need
     * not match layout.
     */
    private fun rowsTopDown() = compose.onAllNodes(hasText("127.0.0.1:", substring = true)).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { n -> n.config[SemanticsProperties.Text].first().text }

    /** Opens DialogAddProxy for type (unless null), fills the fields in order, saves. */
    private fun add(type: String?, vararg fields: String) {
        if (type != null) pickAdd(type)
        // Each value replaces the text of the i-th editable node, so fields must be given in
        // screen order.
        fields.forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
        compose.onNodeWithText("Save").performClick()
    }

    @Test fun addsHttpSocks5AndShadowsocksProxies() {
        ActivityScenario.launch(ActivityMain::class.java).use {
            open()
            add("1. HTTP proxy", "127.0.0.1", "$lp", "alice", "secret")
            // The count before "↓ Custom" is the number of listed entries.
            compose.waitForText("1↓ Custom")
            add("2. SOCKS5 proxy", "localhost", "1080")
            // Hosts are shown in upper case, so localhost appears as LOCALHOST.
            compose.waitForText("LOCALHOST:1080")
            pickAdd("3. Shadowsocks proxy")
            compose.onNodeWithText("aes-256-gcm").performClick()
            // The method dropdown starts on aes-256-gcm, and this picks chacha20-ietf-poly1305
            // instead.
            compose.onNodeWithText("chacha20-ietf-poly1305").performClick()
            add(null, "[::1]", "8388", "sspw")
            compose.waitForText("3↓ Custom")
            listOf("127.0.0.1:$lp", "[::1]:8388").forEach { compose.onNodeWithText(it).assertExists() }
            // Entries are stored newest first as a type tag followed by "|"-separated fields:
            // [SS]|method|password, [S5]|user|pass, [HT]|user|pass.
            assertEquals(listOf("[SS]|chacha20-ietf-poly1305|sspw", "[S5]||", "[HT]|alice|secret"), stored().map { it.server.credentials })
            // The endpoint holds the resolved address. [::1] is stored without brackets, and
            // localhost becomes 127.0.0.1.
            assertEquals(listOf("::1", "127.0.0.1", "127.0.0.1"), stored().map { it.server.endpoint })
        }
    }

    @Test fun addProxyRejectsBadInput() {
        ActivityScenario.launch(ActivityMain::class.java).use {
            open()
            add("1. HTTP proxy", "", "8080")
            compose.waitForText("Please fill all required fields!")
            // Both 0 and 70000 are refused as ports.
            add(null, "127.0.0.1", "0")
            compose.waitForText("Invalid port!")
            add(null, "127.0.0.1", "70000")
            compose.waitForText("Invalid port!")
            // The reserved .invalid domain never resolves, so the lookup error is shown.
            add(null, "nosuchhost.invalid", "8080")
            compose.waitForText("Invalid domain or network error!")
            compose.onNodeWithText("Cancel").performClick()
            add("3. Shadowsocks proxy", "127.0.0.1", "8388")
            compose.waitForText("Shadowsocks requires a password!")
            // None of the refused attempts saved anything.
            assertEquals("", Utils.loadPrefs(ctx, "DATA-CUSTOM"))
            compose.onNodeWithText("aes-256-gcm").performClick()
            compose.onNodeWithText("none").performClick()
            // With the method set to none, an empty password is accepted, and the host and port
            // left from the last try are saved.
            add(null)
            compose.waitForText("1↓ Custom")
            assertEquals("[SS]|none|", stored().single().server.credentials)
        }
    }

    @Test fun searchFiltersByEveryFieldAndClearRestores() {
        store(entry("a", "127.0.0.1", 1, "", cc = "jp"), entry("b", "127.0.0.7", 2, "", cc = "de"),
            entry("c", "LOCALHOST", 3, "", endpoint = "127.0.0.1"))
        ActivityScenario.launch(ActivityMain::class.java).use {
            open()
            compose.onNodeWithText("3↓ Custom").performClick()
            val rows = listOf("127.0.0.1:1", "127.0.0.7:2", "LOCALHOST:3")
            mapOf("JP" to listOf(0), "desc b" to listOf(1), "127.0.0.1" to listOf(0, 2), "localhost" to listOf(2), "Loc a" to listOf(0)).forEach { (q, shown) ->
                compose.onNode(hasSetTextAction()).performTextReplacement(q)
                compose.waitForText("${shown.size}↓ Custom")
                rows.forEachIndexed { i, r -> if (i in shown) compose.onNodeWithText(r).assertExists() else compose.onNodeWithText(r).assertDoesNotExist() }
            }
            // While searching, the first bar icon clears the query and brings back all three rows.
            barIcons().onFirst().performClick()
            compose.waitForText("3↓ Custom")
            rows.forEach { compose.onNodeWithText(it).assertExists() }
            // A tap on a row of the filtered list selects that row's server.
            compose.onNode(hasSetTextAction()).performTextReplacement("desc b")
            compose.waitForText("1↓ Custom")
            compose.onNodeWithText("127.0.0.7:2").performClick()
            // Polls for up to 10 seconds until the selected server is b.
            compose.waitUntil(10_000) { Gson().fromJson(Utils.loadPrefs(ctx, "SELECT-SERVER"), ListServersData::class.java)?.id == "b" }
        }
    }

    @Config(qualifiers = "h470dp") // more rows than fit
    @Test fun menuShufflesSortsRepingsScrollsAndReturns() {
        // Eight entries one second apart, where a larger number means older, so e0 on lp is newest
        // and e7 oldest. Only e0's port answers pings.
        store(*listOf(3, 0, 5, 1, 7, 2, 6, 4).map { entry("e$it", "127.0.0.1", if (it == 0) lp else it, "", 1_700_000_000_000L - it * 1000L) }.toTypedArray())
        ActivityScenario.launch(ActivityMain::class.java).use {
            open()
            menu("Sort by New")
            // Newest first: lp, then ports 1, 2 and 3.
            assertEquals(listOf(lp, 1, 2, 3).map { "127.0.0.1:$it" }, rowsTopDown().take(4))
            menu("Sort by Old")
            val old = rowsTopDown()
            assertEquals((7 downTo 4).map { "127.0.0.1:$it" }, old.take(4))
            menu("Shuffle")
            // Shuffle must change the visible order.
            assertNotEquals(old, rowsTopDown())
            menu("Sort by New")
            menu("Reping list")
            compose.onNodeWithText("Agree").performClick()
            // Repings every row and waits until no row still shows Pinging.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Pinging...").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("127.0.0.1:$lp").assert(hasText("ms", substring = true))
            (1..3).forEach { compose.onNodeWithText("127.0.0.1:$it").assert(hasText("Failed")) }

            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(7)
            // After scrolling to the last row, the first row is off screen in the 470dp-high
            // window and is no longer composed.
            compose.onNodeWithText("127.0.0.1:$lp").assertDoesNotExist()
            menu("Scroll top")
            compose.waitForText("127.0.0.1:$lp")
            menu("Dashboard")
            // Dashboard returns to the main screen, whose Country line appears.
            compose.waitForText("Country:", substring = true)
        }
    }

    @Test fun rowActionsCopyShareEditDeleteInjectAndClear() {
        store(entry("a", "127.0.0.1", lp, "[HT]|alice|secret"), entry("b", "127.0.0.7", 1080, "[S5]|bob|pw"), entry("c", "127.0.0.8", 8388, "[SS]|none|"))
        val a = "127.0.0.1:$lp"
        ActivityScenario.launch(ActivityMain::class.java).use { scenario ->
            open()
            rowAction(a, "Copy")
            compose.waitForText("Copied to clipboard!")
            // Copy and Share both produce host:port:user:pass.
            assertEquals("$a:alice:secret", (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
            rowAction(a, "Share")
            scenario.onActivity { act ->
                val chooser = shadowOf(act).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                assertEquals("$a:alice:secret", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            }

            rowAction("127.0.0.7:1080", "Edit")
            compose.waitForText("Add SOCKS5 proxy")
            add(null, "127.0.0.7", "1081")
            compose.waitForText("127.0.0.7:1081")
            compose.onNodeWithText("127.0.0.7:1080").assertDoesNotExist()
            // The edit keeps the credentials, and the edited entry moves to the front of the
            // stored list.
            assertEquals(listOf("[S5]|bob|pw", "[HT]|alice|secret", "[SS]|none|"), stored().map { it.server.credentials })

            rowAction("127.0.0.8:8388", "Delete")
            compose.onNodeWithText("Remove proxy server").assertExists()
            compose.onNodeWithText("Agree").performClick()
            compose.waitForText("2↓ Custom")
            compose.onNodeWithText("127.0.0.8:8388").assertDoesNotExist()

            rowAction(a, "Inject to my proxy")
            // Injecting selects the server and returns to the dashboard.
            compose.awaitDashboardAfter("↓ Custom", "Loc a")
            assertEquals("a", Gson().fromJson(Utils.loadPrefs(ctx, "SELECT-SERVER"), ListServersData::class.java).id)
            open()
            compose.waitForText("Desc a [HT]")
            menu("Clear data")
            compose.onNodeWithText("Agree").performClick()
            compose.waitForText("0↓ Custom")
            // Clearing leaves an empty JSON array.
            assertEquals("[]", Utils.loadPrefs(ctx, "DATA-CUSTOM"))
        }
    }

    @Test fun pingOneRowShowsItsLatencyOrFailure() {
        store(entry("a", "127.0.0.1", lp, ""), entry("b", "127.0.0.1", 9, ""))
        ActivityScenario.launch(ActivityMain::class.java).use {
            open()
            rowIcons("127.0.0.1:$lp").onFirst().performClick()
            // Only a's row gains a time, and b's row stays without a result until its own ping
            // runs.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("127.0.0.1:$lp") and hasText("ms", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("127.0.0.1:9").assert(!hasText("Failed"))
            rowIcons("127.0.0.1:9").onFirst().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Failed").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
