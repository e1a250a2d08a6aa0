/*
 * Drives ActivityMain's dashboard through Compose test nodes while BackendServer answers the app's
 * requests, covering connect, disconnect, the countdown, the connect log's answers, consent and
 * exit. Each test goes through launch, which stores a selected server first, waits until the
 * dashboard shows the client IP, and then hands over the activity. Under Robolectric a started
 * service only queues its intent, so tests take those intents from the application shadow. They
 * run the start with runService and pass a STOP through withIntent. idle moves the paused main
 * looper clock forward, which is what lets timers such as the countdown and the latency pings
 * fire. tearDown resets the static VPN shadow, the core and the status so that no test sees
 * another's state.
 */
package com.sydetia.socks5

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sydetia.backend.BackendServer
import com.sydetia.core.XrayCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** The dashboard's VPN actions, driven from ActivityMain with the backend stand-in running. */
@RunWith(AndroidJUnit4::class)
class ScreenDashboardTest {
    /**
     * An empty rule, since ActivityScenario launches the activity; the rule only finds nodes and
     * waits on them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: BackendServer
    private val app get() = TestEnv.context as Application

    @Before fun setUp() {
        backend = TestEnv.startBackend()
        // The shadow's prepare() asks for permission unless told otherwise.
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tearDown() {
        backend.stop()
        // The VPN shadow, the core and the status flow are static; without these resets the next
        // test could start connected or with a leftover prepare result.
        ShadowVpnService.reset()
        XrayCore.stop()
        V2RayVpnService.status.value = ConnectionStatus.STOP
    }

    private fun server(host: String, tport: String = "8443") =
        """{"id":"c1","cc":"de","country":"Germany","credentials":"","description":"","dualstack":"IPv4","endpoint":"127.0.0.1","extra":"","hostname":"$host","ipv4":"","ipv6":"","latency":"","location":"Here","score":"","speed":"","tcp":true,"tport":"$tport","type":"GP","udp":true,"uport":"443"}"""

    /** Opens the app with this selection and runs block on the dashboard. */
    private fun launch(select: String = "", block: (Activity) -> Unit) {
        // Written before the activity starts so the dashboard reads it on first load; an empty
        // select writes nothing.
        if (select.isNotEmpty()) Utils.savePrefs(TestEnv.context, "SELECT-SERVER", select)
        ActivityScenario.launch(ActivityMain::class.java).use { scenario ->
            compose.waitForText("IP: 127.0.0.1")
            // onActivity runs on the main thread, so the activity is captured there and block then
            // runs on the test thread.
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            block(activity)
        }
    }

    /**
     * Advances Robolectric's main looper clock by whole seconds, running every task that falls due
     * in that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun dialogTap(text: String) {
        // Matching only text inside a dialog keeps the tap from hitting the same words elsewhere
        // on screen.
        val node = hasText(text) and hasAnyAncestor(isDialog())
        // The dialog may appear only after asynchronous work, so it waits up to 15 s before
        // clicking.
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performClick()
    }

    private fun connect() {
        compose.onNodeWithTag("connectButton").performClick()
        // The connect dialog offers the ad-backed choice, and tapping it starts the connection.
        dialogTap("Connect (ads)")
    }

    /**
     * Builds the service from the next queued start intent and runs onStartCommand with startId 1,
     * which starts the core.
     */
    private fun runService(): ServiceController<V2RayVpnService> =
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** Waits until a STOP intent is sent to the service, taking the started intents on the way. */
    private fun waitStopSent(): Intent {
        var stop: Intent? = null
        // Each check drains queued start intents until a STOP turns up or the queue is empty;
        // intents passed on the way are dropped.
        compose.waitUntil(15_000) { stop = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "STOP" }; stop != null }
        return stop!!
    }

    /**
     * Text of the first node containing prefix, its parts joined with ", ", or "" when no node
     * matches.
     */
    private fun textOf(prefix: String) = compose.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString().orEmpty()

    @Test fun connectWithoutServerOpensServersAndTheChoiceComesBack() = launch {
        compose.onNodeWithTag("connectButton").performClick()
        compose.waitForText("Filter: all")
        compose.onNodeWithText("127.0.0.3").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Filter: all").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("127.0.0.3").assertExists()
        compose.onNodeWithText("Port: UDP:443").assertExists()
    }

    @Test fun connectAsksPermissionThenConnectsAndLogs() = launch(server("message.example")) { activity ->
        Utils.savePrefs(activity, "DATA-TIMEGP", "1234")
        // A non-null prepare result makes the app start it for a result; the DATA-TIMEGP of 1234 s
        // stored above shows as 20:34 counting down, hence the "Time: 20:" prefix.
        ShadowVpnService.setPrepareResult(Intent("vpn.permission"))
        compose.onNodeWithTag("connectButton").performClick()
        compose.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("vpn.permission", ask.action)
        ShadowVpnService.setPrepareResult(null)
        // Permission is granted before RESULT_OK arrives, so the app moves on to the connect
        // dialog naming the selected host.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null)
        compose.waitUntil { compose.onAllNodes(hasText("message.example") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        connect()
        compose.waitForText("Status: CONNECTING")
        // Runs the queued service start; only then does the status turn CONNECTED.
        runService()
        compose.waitForText("Status: CONNECTED")
        compose.waitForText("Time: 20:", substring = true)
        // The connection is recorded in DATA-HISTORY under its hostname.
        assertTrue(Utils.loadPrefs(activity, "DATA-HISTORY").contains("\"hostname\":\"message.example\""))
        // The service hands the core exactly the config it keeps as lastConfig.
        assertEquals(V2RayVpnService.lastConfig, XrayCore.config)
        // For this entry the proxy outbound is VLESS, aimed at the endpoint and TCP port rather
        // than at the hostname.
        val proxy = JSONObject(XrayCore.config).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", proxy.getString("protocol"))
        val vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", vnext.getString("address"))
        assertEquals(8443, vnext.getInt("port"))
        // The connect log reached the stand-in, whose data answers this host with a message.
        compose.waitForText("Scheduled maintenance tonight", substring = true)
        dialogTap("Understood")
    }

    @Test fun connectLogAnswersStopTheVpnThenOfferUpdateOrDecideOnClosing() = launch { activity ->
        Utils.savePrefs(activity, "DATA-ORDERID", "GPA.1")
        for (host in listOf("update.example", "false.example", "invalid.example")) {
            // The dashboard reads the new selection when it comes back from the servers screen.
            Utils.savePrefs(activity, "SELECT-SERVER", server(host))
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Servers").performClick()
            compose.waitForText("Filter: all")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText(host)
            // Advances 5 s so the connect button, held after the previous round's stop, is usable
            // again.
            idle(5)
            connect()
            // The STOP intent is only taken from the queue, never run, yet the dashboard still
            // reaches STOP.
            waitStopSent()
            compose.waitForText("Status: STOP")
            when (host) {
                "update.example" -> {
                    dialogTap("Check")
                    // Check opens the app's Play Store page for this package.
                    assertEquals("https://play.google.com/store/apps/details?id=${activity.packageName}",
                        shadowOf(app).nextStartedActivity.dataString)
                }
                "false.example" -> {
                    compose.waitUntil(5_000) { Utils.loadPrefs(activity, "DATA-ORDERID").isEmpty() }
                    // Two more seconds pass to show the app does not close later.
                    idle(2)
                    assertFalse(activity.isFinishing)
                }
                else -> compose.waitUntil(5_000) { idle(1); activity.isFinishing }
            }
        }
    }

    @Test fun disconnectStopsTheCoreAndHoldsTheButton() = launch(server("127.0.0.1")) {
        connect()
        val service = runService()
        compose.waitForText("Status: CONNECTED")
        assertTrue(XrayCore.isRunning)
        idle(5)
        compose.onNodeWithTag("connectButton").performClick()
        compose.waitForText("Do you want to disconnect VPN?")
        dialogTap("Disconnect")
        // The STOP intent goes to the running service as a second start command, which stops the
        // core.
        service.withIntent(waitStopSent()).startCommand(0, 2)
        assertFalse(XrayCore.isRunning)
        compose.waitForText("Status: STOP")
        compose.onNodeWithText("Time: 00:00").assertExists()
        // After a stop the button stays disabled and is enabled again only after 5 more seconds of
        // main clock.
        compose.onNodeWithTag("connectButton").assertIsNotEnabled()
        idle(5)
        compose.waitForIdle()
        compose.onNodeWithTag("connectButton").assertIsEnabled()
    }

    @Test fun countdownRunsEachSecondAndExpiryStopsTheVpn() = launch(server("127.0.0.1")) { activity ->
        Utils.savePrefs(activity, "DATA-TIMEGP", "3")
        // The DATA-TIMEGP of 3 stored above gives three seconds of VPN time, first shown as 00:03.
        connect()
        runService()
        compose.waitForText("Status: CONNECTED")
        compose.waitForText("Time: 00:03")
        idle(1)
        // Whole seconds left, rounded down: 00:02, or 00:01 once the clock has moved past 1 s.
        compose.waitUntil(5_000) { textOf("Time:").matches(Regex("Time: 00:0[12]")) }
        // Two more seconds use up the time; expiry shows its message and sends STOP to the
        // service.
        idle(2)
        compose.waitForText("VPN time is over, please connect again!")
        waitStopSent()
        compose.waitForText("Status: STOP")
    }

    @Test fun boostWithoutAdsSaysNoneAreAvailable() = launch(server("127.0.0.1")) {
        compose.onNodeWithTag("connectButton").performClick()
        // With no rewarded ad loaded, choosing the speed boost ends in the no-ads message.
        dialogTap("300% VPN speed?")
        dialogTap("Watch")
        compose.waitForText("Currently, no rewarded ads are available! Please try again later.")
    }

    @Test fun gdprWithoutConsentShowsConsentWhoseResetClosesTheApp() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(TestEnv.context)
        // gdprApplies 1 with no consent strings makes connect show the consent dialog instead of
        // the connect choice.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        launch(server("127.0.0.1")) { activity ->
            compose.onNodeWithTag("connectButton").performClick()
            dialogTap("Reset")
            compose.onAllNodesWithText("Connect (ads)").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
            compose.waitForText("Anti robot")
            // The prompt contains the number to type, and keeping only its digits yields it.
            val num = textOf("Input secure num below:").filter { it.isDigit() }
            compose.onNode(hasSetTextAction()).performTextInput(num)
            dialogTap("Verify")
            compose.waitForText("Reset successful, please reopen the app.")
            // Reset stores a positive UNIXTIME and removes IABTCF_gdprApplies before the activity
            // finishes.
            assertTrue(Utils.loadPrefs(activity, "UNIXTIME").toLong() > 0)
            assertFalse(prefs.contains("IABTCF_gdprApplies"))
            compose.waitUntil(5_000) { idle(1); activity.isFinishing }
        }
    }

    @Test fun exitFromMenuStoresTimeAndFinishes() = launch { activity ->
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Exit").performClick()
        compose.waitForText("Do you want to exit application?")
        dialogTap("Agree")
        // DATA-UNIXTIME holds seconds since the epoch and must fall within the last 5 s.
        val now = System.currentTimeMillis() / 1000
        assertTrue(Utils.loadPrefs(activity, "DATA-UNIXTIME").toLong() in now - 5..now)
        // idle runs pending main looper tasks, including the delayed finish.
        compose.waitUntil(5_000) { idle(1); activity.isFinishing }
    }

    /**
     * The listener's port becomes the server's TCP port, so pings reach a live socket; backlog 50
     * leaves room for repeated connects.
     */
    @Test fun latencyPingsTheSelectedEndpointEveryFiveSeconds() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { listener ->
        launch(server("127.0.0.1", listener.localPort.toString())) {
            // The latency text is "Latency:" followed by space-separated readings; dropping the
            // first word leaves only the readings, which gain one entry per ping.
            fun readings() = textOf("Latency:").split(" ").drop(1).filter { it.isNotEmpty() }
            // Two readings appear soon after launch, and the second, measured against the
            // listener, must be below 999; after 5 s of main clock a third is added.
            compose.waitUntil(5_000) { readings().size == 2 }
            assertTrue(readings()[1].removeSuffix("ms").toInt() < 999)
            idle(5)
            compose.waitUntil(5_000) { readings().size == 3 }
        }
    }

    @Test fun failedCoreStartFallsBackToStop() = launch(server("127.0.0.1")) {
        connect()
        compose.waitForText("Status: CONNECTING")
        // The core refuses a config without inbounds or outbounds.
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService.putExtra("CONFIG", "{}")).create().startCommand(0, 1)
        // The core does not stay running, and the dashboard falls back from CONNECTING to STOP.
        assertFalse(XrayCore.isRunning)
        compose.waitForText("Status: STOP")
    }
}
