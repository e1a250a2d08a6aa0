/*
 * Robolectric tests of CustomActivity, the profile list kept as JSON under the PROFILES
 * preference. Two loopback ports are set up: one listening and one taken then closed, so pings to
 * stored profiles succeed or fail on demand. start() writes three profiles and builds the
 * activity. The CustomActivity extension helpers read rows from the adapter's item strings, whose
 * fields are split on "•". Row actions are driven through performItemClick and the AlertDialogs
 * that follow, and tests call pinged() before reading latencies.
 */
package com.sydetia.socks5

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(AndroidJUnit4::class)
class CustomActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = TestEnv.context

    @Before fun picasso() = startPicassoProvider()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Nothing accepts on this socket, but connects still complete into its backlog of 50, so a
     * ping to open succeeds.
     */
    private val listener = ServerSocket(0, 50, loopback)
    private val open = listener.localPort.toString()
    /**
     * Binds a free port and closes it at once, leaving a port that refuses connections.
     */
    private val closed = ServerSocket(0, 50, loopback).run { close(); localPort.toString() }

    @After fun close() = listener.close()

    /**
     * Builds one stored profile whose user and pass are "u" and "p" followed by the id. The info
     * line later shows it as address:port@user.
     */
    private fun row(id: String, remark: String, port: String, endpoint: String) = JSONObject().put("id", id)
        .put("remark", remark).put("address", "127.0.0.1").put("port", port).put("user", "u$id").put("pass", "p$id")
        .put("geoip", "US → LOCAL (UNITED STATES)").put("endpoint", endpoint)

    /** Alpha answers, Beta's port is closed, Gamma has no endpoint (its address is resolved). */
    private fun start(): ActivityController<CustomActivity> {
        // Stores ids 1 to 3 as Alpha, Beta and Gamma. edited is reset to 0 before the activity is
        // built, and reloadsOnceAfterEdit checks that value.
        Utils.savePrefs(ctx, "PROFILES", JSONObject().put("1", row("1", "Alpha", open, "127.0.0.1"))
            .put("2", row("2", "Beta", closed, "127.0.0.1")).put("3", row("3", "Gamma", open, "")).toString())
        edited = 0
        return Robolectric.buildActivity(CustomActivity::class.java).setup().also { idle() }
    }

    private fun CustomActivity.list() = findViewById<ListView>(R.id.listView)
    /**
     * Reads every adapter item as a string, in the adapter's current order.
     */
    private fun CustomActivity.items() = list().adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    private fun CustomActivity.ids() = items().map { it.substringBefore("•") }
    /**
     * Waits until the adapter has been replaced by a ListAdapterCustom. Latency views are read
     * only after that.
     */
    private fun CustomActivity.pinged() = waitFor { list().adapter is ListAdapterCustom }
    private fun CustomActivity.title() = supportActionBar!!.title.toString()
    private fun CustomActivity.menu(id: Int) = onOptionsItemSelected(menuItem(R.id.toolbarCustom, id))
    /**
     * Matches the remark with "•" on both sides, so one remark cannot match inside another. A
     * missing remark gives index -1.
     */
    private fun CustomActivity.click(remark: String) {
        val i = items().indexOfFirst { "•$remark•" in it }
        list().performItemClick(null, i, i.toLong())
        idle()
    }
    /**
     * Taps the row, presses the neutral button of its dialog, then picks entry action from the
     * list dialog that follows. The tests use 0 to open the editor, 1 to rename, 3 to clear and
     * look up the row again, and 4 to delete.
     */
    private fun CustomActivity.modify(remark: String, action: Int) {
        click(remark)
        latestDialog().press(BUTTON_NEUTRAL)
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, action, action.toLong())
        idle()
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Searches depth first for the first EditText in a view tree and returns null when there is
     * none.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test fun listsProfilesWithLatency() {
        val a = start().get()
        assertEquals("Profiles (3)", a.title())
        a.pinged()
        val rows = (0 until a.list().adapter.count).map { a.list().adapter.getView(it, null, a.list()) }
        // The rows come out in reverse id order: Gamma, Beta, Alpha.
        assertEquals(listOf("Gamma", "Beta", "Alpha"), rows.map { it.text(R.id.remark) })
        assertEquals(listOf("127.0.0.1:$open@u3", "127.0.0.1:$closed@u2", "127.0.0.1:$open@u1"), rows.map { it.text(R.id.info) })
        val latency = rows.map { it.text(R.id.latency) }
        // Beta's closed port shows 999 ms, the value a failed ping gets. The other rows show a
        // measured time of one to three digits.
        assertEquals("999 ms", latency[1])
        for (i in listOf(0, 2)) assertTrue(latency[i], latency[i].matches(Regex("\\d{1,3} ms")) && latency[i] != "999 ms")
        val (green, grey) = Color.parseColor("#4CAF50") to Color.parseColor("#9E9E9E")
        assertEquals(listOf(green, grey, green), rows.map { it.findViewById<TextView>(R.id.latency).currentTextColor })
    }

    @Test fun menuActions() {
        val a = start().get()
        a.pinged()
        Utils.savePrefs(ctx, "EDITID", "1")
        a.menu(R.id.action_create)
        // Creating a profile clears the EDITID that was just set, then starts EditGuiActivity.
        assertEquals("", Utils.loadPrefs(ctx, "EDITID"))
        assertEquals(EditGuiActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val search = a.menuItem(R.id.toolbarCustom, R.id.action_search).actionView as SearchView
        // Search ignores case, so BETA matches the remark Beta.
        search.setQuery("BETA", false)
        assertEquals(listOf("2"), a.ids())
        search.setQuery("", false)
        assertEquals(3, a.items().size)
        @Suppress("UNCHECKED_CAST")
        val latency = CustomActivity::class.java.getDeclaredField("latency").apply { isAccessible = true }.get(a) as MutableList<String>
        // Field 2 of each entry is the remark. Gamma gets 20, Alpha 100 and every other row 999,
        // replacing the digits before " ms". Sorting by latency then gives Gamma, Alpha, Beta.
        latency.replaceAll { it.replaceBefore(" ms", mapOf("Alpha" to "100", "Gamma" to "20")[it.split("•")[2]] ?: "999") }
        a.menu(R.id.action_latency)
        assertEquals(listOf("Gamma", "Alpha", "Beta"), a.items().map { it.split("•")[2] })
        assertTrue(a.items().last().startsWith("999 ms•2•Beta•"))
        a.menu(R.id.action_sortaz)
        assertEquals(listOf("1", "2", "3"), a.ids())
        a.menu(R.id.action_shuffe)
        // Shuffle order is random, so only the set of ids is checked.
        assertEquals(listOf("1", "2", "3"), a.ids().sorted())
        a.menu(R.id.action_sortza)
        assertEquals(listOf("3", "2", "1"), a.ids())
        // Profile 2 is removed from the store directly, and only the reload brings the count down
        // to 2.
        Utils.savePrefs(ctx, "PROFILES", storedProfiles().apply { remove("2") }.toString())
        a.menu(R.id.action_reload)
        assertEquals("Profiles (2)", a.title())
        a.menu(R.id.action_clear)
        // Clearing asks twice, and the neutral button confirms both times.
        latestDialog().apply { assertEquals("Do you want to clear all profiles?", message()) }.press(BUTTON_NEUTRAL)
        latestDialog().apply { assertEquals("Are you sure?", message()) }.press(BUTTON_NEUTRAL)
        // Clearing leaves an empty JSON object, not an empty string.
        assertEquals("{}", Utils.loadPrefs(ctx, "PROFILES"))
        assertEquals("Profiles (0)", a.title())
    }

    /** From the program's start: a profile saved in the editor is looked up, selected and shown on the dashboard. */
    @Test fun profileFromEditorSelectedOnDashboard() {
        val backend = TestEnv.startBackend()
        try {
            ActivityScenario.launch(ActivityMain::class.java).use { main ->
                compose.waitForText("IP: 127.0.0.1")
                compose.waitForText("No server selected")
                // The store starts empty, so the one profile read later is the one saved here.
                assertEquals("{}", Utils.loadPrefs(ctx, "PROFILES"))
                // ActivityMain leaves the resumed state while the editor and CustomActivity run.
                // It is resumed only after the selection has been saved.
                main.moveToState(Lifecycle.State.STARTED)
                Robolectric.buildActivity(EditGuiActivity::class.java).setup().get().saveAs("127.0.0.1", open, "u", "p")
                val a = Robolectric.buildActivity(CustomActivity::class.java).setup().get()
                a.pinged()
                val row = a.list().adapter.getView(0, null, a.list())
                // The row first shows N/A and is filled in once the location lookup returns.
                waitFor { row.text(R.id.geolocation) != "N/A" }
                assertEquals("US → LOCAL TEST NETWORK (UNITED STATES)", row.text(R.id.geolocation))
                assertEquals("127.0.0.1", storedProfiles().getJSONObject(storedProfiles().keys().next()).getString("endpoint"))
                assertEquals("127.0.0.1:$open@u", row.text(R.id.info))
                a.menu(R.id.action_reload)
                a.pinged()
                a.list().performItemClick(null, 0, 0L)
                idle()
                // The positive button selects the profile. Its host, port, user, pass and endpoint
                // are copied into the CUSTOM* keys, and CUSTOM becomes 1.
                latestDialog().apply { assertTrue(message().endsWith("Host → 127.0.0.1\nPort → $open\nEndpoint → 127.0.0.1")) }.press(BUTTON_POSITIVE)
                assertEquals(listOf("127.0.0.1", open, "u", "p", "127.0.0.1", "1"), listOf("CUSTOMHOST", "CUSTOMPORT",
                    "CUSTOMUSER", "CUSTOMPASS", "CUSTOMEPNT", "CUSTOM").map { Utils.loadPrefs(ctx, it) })
                val toMain = shadowOf(a).nextStartedActivity
                assertEquals(ActivityMain::class.java.name, toMain.component!!.className)
                // REORDER_TO_FRONT brings the existing ActivityMain forward instead of starting
                // another one.
                assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, toMain.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                main.moveToState(Lifecycle.State.RESUMED)
                compose.waitForText("127.0.0.1")
                // The dashboard's selection stores the credentials as [S5]|user|pass.
                assertEquals("[S5]|u|p", JSONObject(Utils.loadPrefs(ctx, "SELECT-SERVER")).getString("credentials"))
            }
        } finally {
            backend.stop()
        }
    }

    @Test fun rowNoEndpointRenameDeleteUpdate() {
        TestEnv.useLookup()
        val a = start().get()
        a.modify("Beta", 0)
        assertEquals("2", Utils.loadPrefs(ctx, "EDITID"))
        assertEquals(EditGuiActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.click("Gamma")
        // Gamma has no endpoint, so selecting it is refused with a toast. CUSTOM stays empty and
        // no activity starts.
        latestDialog().press(BUTTON_POSITIVE)
        assertEquals("Please reload profiles again!", toast())
        assertEquals("", Utils.loadPrefs(ctx, "CUSTOM"))
        assertNull(shadowOf(a).nextStartedActivity)
        fun remark() = storedProfiles().getJSONObject("1").getString("remark")
        a.modify("Alpha", 1)
        // Accepting the rename dialog unchanged keeps the remark.
        latestDialog().press(BUTTON_POSITIVE)
        assertEquals("Alpha", remark())
        a.modify("Alpha", 1)
        latestDialog().apply { window!!.decorView.editText()!!.setText("Delta") }.press(BUTTON_POSITIVE)
        assertEquals("Delta", remark())
        a.modify("Delta", 1)
        // The neutral button of the rename dialog sets a remark of 32 lowercase hex characters.
        latestDialog().press(BUTTON_NEUTRAL)
        assertTrue(remark(), remark().matches(Regex("[0-9a-f]{32}")))
        a.modify("Beta", 4)
        latestDialog().apply { assertEquals("Are you sure to delete this profile?", message()) }.press(BUTTON_POSITIVE)
        assertEquals(listOf("1", "3"), storedProfiles().keys().asSequence().sorted().toList())
        assertEquals("Profiles (2)", a.title())
        // The remark is now random, so the row is found by reading the remark back from the store.
        a.modify(remark(), 3)
        latestDialog().press(BUTTON_POSITIVE)
        // Cleared, so the reloaded row is looked up again.
        waitFor { storedProfiles().getJSONObject("1").getString("geoip") == "US → LOCAL TEST NETWORK (UNITED STATES)" }
    }

    /** A reload shows only its own rows, though a ping of the earlier load is still waiting. */
    @Test fun reloadDropsEarlierPings() {
        val slow = ServerSocket(0, 1, loopback)
        val queued = mutableListOf<Socket>()
        // Fills the backlog of one. Connects succeed until the queue is full, and then one times
        // out after 200 ms, so a later ping to Slow waits instead of being answered.
        while (runCatching { queued += Socket().apply { connect(slow.localSocketAddress, 200) } }.isSuccess) Unit
        Utils.savePrefs(ctx, "PROFILES", JSONObject().put("1", row("1", "Alpha", open, "127.0.0.1"))
            .put("2", row("2", "Slow", slow.localPort.toString(), "127.0.0.1")).toString())
        val a = Robolectric.buildActivity(CustomActivity::class.java).setup().get()
        // Slow is removed before the reload, so its row must not return when the earlier ping
        // ends.
        Utils.savePrefs(ctx, "PROFILES", storedProfiles().apply { remove("2") }.toString())
        a.menu(R.id.action_reload)
        a.pinged()
        // Gives the first load's ping of Slow time to finish before the check.
        Thread.sleep(2500)
        idle()
        assertEquals(listOf("1"), a.ids())
        (queued + slow).forEach { it.close() }
    }

    /** Rows without a location are looked up together, and each keeps its own result. */
    @Test fun lookupsKeepEachOthersLocations() {
        TestEnv.useLookup()
        // Four rows share the listening port and have no endpoint and no geoip, so all four need a
        // lookup.
        Utils.savePrefs(ctx, "PROFILES", JSONObject().apply { for (id in 1..4) put("$id", row("$id", "R$id", open, "").put("geoip", "")) }.toString())
        val a = Robolectric.buildActivity(CustomActivity::class.java).setup().get()
        a.pinged()
        // Each row's view is built so that every row's lookup can start.
        for (i in 0 until 4) a.list().adapter.getView(i, null, a.list())
        // Passes only when every stored profile has received its own US location.
        waitFor { storedProfiles().let { p -> p.keys().asSequence().all { p.getJSONObject(it).getString("geoip").startsWith("US →") } } }
    }

    @Test fun reloadsOnceAfterEdit() {
        val c = start()
        val a = c.get()
        a.menu(R.id.action_create)
        // The list is paused while the editor saves, in the order used when leaving for the
        // editor.
        c.pause()
        // The editor is built from the intent that the create action started.
        Robolectric.buildActivity(EditGuiActivity::class.java, shadowOf(a).nextStartedActivity).setup().get().saveAs("127.0.0.1", open)
        c.resume()
        // Resuming after the save reloads once, showing 4 profiles, and edited is back to 0.
        assertEquals("Profiles (4)", a.title())
        assertEquals(0, edited)
        Utils.savePrefs(ctx, "PROFILES", "{}")
        // With nothing saved since, a second pause and resume does not reload. The emptied store
        // is not read, and the count stays 4.
        c.pause().resume()
        assertEquals("Profiles (4)", a.title())
    }

    @Test fun unreadableProfilesFailToLoad() {
        // An empty string and a profile with only an id and a remark both make loading fail with
        // the same toast.
        for (bad in listOf("", "{\"1\":{\"id\":\"1\",\"remark\":\"r\"}}")) {
            Utils.savePrefs(ctx, "PROFILES", bad)
            Robolectric.buildActivity(CustomActivity::class.java).setup()
            assertEquals(bad, "Failed to load profiles!", toast())
        }
    }
}
