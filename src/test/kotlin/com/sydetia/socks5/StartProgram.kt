package com.sydetia.socks5

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the program in its host: ActivityMain under Robolectric with the backend stand-in running,
 * from the loading screen to the dashboard, printing what each screen shows. The README's start
 * command runs this class alone.
 */
@RunWith(AndroidJUnit4::class)
class StartProgram {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnLoadingAndReachesDashboard() {
        val backend = TestEnv.startBackend()
        try {
            // The clock holds still until the first screen is seen: the answer may come back at once.
            compose.mainClock.autoAdvance = false
            ActivityScenario.launch(ActivityMain::class.java).use {
                compose.onNodeWithText("Loading...").assertExists()
                println("== loading screen ==\n" + compose.onRoot(useUnmergedTree = true).printToString())
                compose.mainClock.autoAdvance = true
                compose.waitForText("IP: 127.0.0.1")
                compose.waitForText("Country:", substring = true)
                println("== dashboard ==\n" + compose.onRoot(useUnmergedTree = true).printToString())
                assertEquals("127.0.0.1", Utils.loadPrefs(TestEnv.context, "DATA-CLIENTIP"))
            }
        } finally {
            backend.stop()
        }
    }
}
