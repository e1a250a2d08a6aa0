package com.sydetia.socks5

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket

/** The loading screen from ActivityMain: anti-robot check, ad requests, backend down. */
@RunWith(AndroidJUnit4::class)
class LoadingScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var applier: ObserverHandle? = null

    /**
     * Compose 1.7.6 applies snapshot writes made outside composition through AndroidUiDispatcher,
     * whose queued dispatch Robolectric drops when a test ends: in a later test of the same JVM those
     * writes (a view model's dialog or route) stay unapplied. Apply them from the main looper as well.
     */
    @Before fun applySnapshotWrites() {
        val main = Handler(Looper.getMainLooper())
        applier = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    @After fun stopApplying() {
        applier?.dispose()
    }

    private fun waitGone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A toast lasts 3 s of the test clock, which idling may pass at once: step it a frame per look. */
    private fun waitForToast(text: String) {
        compose.mainClock.autoAdvance = false
        try {
            compose.waitUntil(15_000) {
                compose.mainClock.advanceTimeByFrame()
                compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    private fun verify(input: String) {
        compose.onNode(hasSetTextAction()).performTextInput(input)
        compose.onNodeWithText("Verify").performClick()
    }

    @Test fun reopenedWithin30sAsksTheShownNumber() {
        val backend = TestEnv.startBackend()
        try {
            val now = System.currentTimeMillis() / 1000
            // One second ago: a slow start stays inside the 30 s, and Cancel's own store is later.
            Utils.savePrefs(TestEnv.context, "DATA-UNIXTIME", (now - 1).toString())
            ActivityScenario.launch(ActivityMain::class.java).use {
                compose.waitForText("Anti robot")
                compose.onNodeWithText("Cancel").performClick()
                waitGone("Anti robot")
                assertTrue(Utils.loadPrefs(TestEnv.context, "DATA-UNIXTIME").toLong() >= now)
                assertFalse(runCatching { compose.waitForText("IP:", substring = true, timeoutMillis = 2000) }.isSuccess)
                compose.onNodeWithText("Loading...").assertExists()
            }
            ActivityScenario.launch(ActivityMain::class.java).use {
                compose.waitForText("Input secure num below:", substring = true)
                val shown = compose.onNodeWithText("Input secure num below:", substring = true)
                    .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
                val number = Regex("\\d{6}").find(shown)!!.value
                for (wrong in listOf("", "1")) {
                    verify(wrong)
                    waitForToast("Invalid data!")
                    waitGone("Invalid data!")
                    compose.waitForText("Anti robot")
                }
                verify(number)
                compose.waitForText("IP: 127.0.0.1")
            }
        } finally {
            backend.stop()
        }
    }

    /** Both networks are allowed by the config: a zero-ads user gets no ad request, any other user all the slots. */
    @Test fun loadingRequestsAdsUnlessZeroAds() {
        val backend = TestEnv.startBackend()
        try {
            Utils.savePrefs(TestEnv.context, "DATA-ORDERID", "GPA.1111-2222")
            for (zeroAds in listOf("1", "")) {
                Utils.savePrefs(TestEnv.context, "DATA-ZEROADS", zeroAds)
                ShadowLog.clear()
                ActivityScenario.launch(ActivityMain::class.java).use {
                    compose.waitForText("IP: 127.0.0.1")
                    idle()
                    val requests = ShadowLog.getLogsForTag("Ads").groupingBy { it.msg }.eachCount()
                    assertEquals(if (zeroAds == "1") emptyMap() else mapOf("No fill." to 5, "No available ads to show" to 4), requests)
                }
            }
        } finally {
            backend.stop()
        }
    }

    @Test fun backendDownTellsUserAndStaysOnLoading() {
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        Utils.savePrefs(TestEnv.context, "BACKEND-URL", "http://127.0.0.1:$closed/")
        ActivityScenario.launch(ActivityMain::class.java).use {
            waitForToast("Unable to connect to our system, please check your internet connection!")
            compose.onNodeWithText("Loading...").assertExists()
        }
    }
}
