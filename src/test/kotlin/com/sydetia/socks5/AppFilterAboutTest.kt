/*
 * Robolectric UI tests for the app filter screen, the About screen and its console, run against a
 * local backend that TestEnv starts. Each test seeds preferences or installed packages first.
 * onDashboard then launches ActivityMain, waits for the dashboard's IP line, hands over the
 * scenario and backend, and stops the backend afterwards even when the body fails. The top-level
 * helpers tap, menu, pref, save and app are internal, so other tests in this package reuse them.
 */
package com.sydetia.socks5

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sydetia.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Launches ActivityMain with the backend stand-in, waits for the dashboard, then runs body. */
internal fun ComposeTestRule.onDashboard(body: (ActivityScenario<ActivityMain>, BackendServer) -> Unit) {
    val backend = TestEnv.startBackend()
    try {
        // use closes the scenario once body returns or throws, and this happens before the finally
        // block stops the backend.
        ActivityScenario.launch(ActivityMain::class.java).use { waitForText("IP: 127.0.0.1"); body(it, backend) }
    } finally {
        backend.stop()
    }
}

/**
 * Waits for the text before clicking, so a node that appears late is still found. The click fails
 * if more than one node shows the text.
 */
internal fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

/**
 * Opens the overflow menu through its "Menu" content description, then taps the item by its text.
 */
internal fun ComposeTestRule.menu(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    tap(item)
}

internal fun pref(key: String) = Utils.loadPrefs(TestEnv.context, key)
/**
 * Writes the pairs in order, so a later pair with the same key overwrites an earlier one.
 */
internal fun save(vararg kv: Pair<String, String>) = kv.forEach { Utils.savePrefs(TestEnv.context, it.first, it.second) }
internal val app get() = TestEnv.context as Application

@RunWith(AndroidJUnit4::class)
class AppFilterAboutTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Registers a package with Robolectric's package manager. nonLocalizedLabel supplies the label
     * that the filter list is then expected to show.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })

    /**
     * Searches the unmerged tree for the toggleable node that has a sibling showing the package
     * name, which picks out one row's checkbox.
     */
    private fun box(pkg: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(pkg)), useUnmergedTree = true)

    /** The APPS the VpnService gets from Utils.startV2RayVpn. */
    private fun vpnApps(): List<String> {
        // Clears earlier started services so that nextStartedService returns the service started
        // by this call.
        shadowOf(app).clearStartedServices()
        Utils.startV2RayVpn(app, "127.0.0.2", "127.0.0.2", "us", false, "1", false, false, "IPv4", "1000", false, false, false, "", "", "", false, "8443")
        // The list is sorted so the assertions do not depend on the order in which the app builds
        // it.
        return shadowOf(app).nextStartedService.getStringArrayListExtra("APPS")!!.sorted()
    }

    @Test fun appFilterShowsChoicesStoresThemAndVpnGetsThem() {
        install("com.example.alpha", "Alpha App")
        install("com.example.beta", "Beta App")
        // The filter is on and beta is already stored, so the screen must open with beta ticked
        // and alpha not.
        save("DATA-APPFILTER" to "true", "DATA-APPFILTER-LIST" to "com.example.beta")
        compose.onDashboard { _, _ ->
            compose.menu("App filter")
            compose.waitForText("Alpha App")
            box("com.example.beta").assertIsOn()
            box("com.example.alpha").assertIsOff()
            compose.onNodeWithText("Alpha App").performClick()
            box("com.example.alpha").assertIsOn()
            // Ticking alpha is stored at once as a comma-joined list. The list is compared as a
            // set because its order is not asserted.
            assertEquals(setOf("com.example.alpha", "com.example.beta"), pref("DATA-APPFILTER-LIST").split(",").toSet())
            save("DATA-BLAPPFILTER" to "com.example.blocked")
            // With the filter on, the VPN gets the chosen apps plus the package stored under
            // DATA-BLAPPFILTER.
            assertEquals(listOf("com.example.alpha", "com.example.beta", "com.example.blocked"), vpnApps())
        }
    }

    @Test fun appFilterOffOrEmptyKeepsNoApps() {
        install("com.example.beta", "Beta App")
        save("DATA-APPFILTER-LIST" to "com.example.beta")
        compose.onDashboard { _, _ ->
            compose.menu("App filter")
            compose.waitForText("Beta App")
            compose.tap("Beta App")
            box("com.example.beta").assertIsOff()
            // Unticking the only app leaves the stored list reading empty.
            assertEquals("", pref("DATA-APPFILTER-LIST"))
            save("DATA-APPFILTER" to "true", "DATA-BLAPPFILTER" to "")
            // With the filter on but both lists empty, the VPN gets no apps.
            assertEquals(emptyList<String>(), vpnApps())
            save("DATA-APPFILTER" to "false", "DATA-APPFILTER-LIST" to "com.example.beta", "DATA-BLAPPFILTER" to "com.example.blocked")
            // With the filter off, both the stored apps and the blocked package are ignored.
            assertEquals(emptyList<String>(), vpnApps())
        }
    }

    @Test fun aboutShowsVersionOrderIdAndOpensPages() {
        save("DATA-ORDERID" to "GPA.1111-2222")
        compose.onDashboard { _, _ ->
            compose.menu("About")
            compose.waitForText("Version 1.0.0")
            compose.waitForText("Order ID: GPA.1111-2222")
            // Cleared so that each nextStartedActivity below is the intent of the link just
            // tapped.
            shadowOf(app).clearNextStartedActivities()
            listOf("License" to "https://backend.example/license.html", "Privacy" to "https://backend.example/privacy.html",
                "Rate" to "https://play.google.com/store/apps/details?id=com.sydetia.socks5").forEach { (label, url) ->
                compose.onNodeWithText(label).performScrollTo().performClick()
                compose.waitForIdle()
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(url, intent.dataString)
            }
        }
    }

    @Test fun consoleSendsTextAndRefusesEmpty() = compose.onDashboard { _, _ ->
        compose.menu("About")
        compose.tap("Console")
        compose.onNode(hasSetTextAction()).performTextInput("redeem GPA.1")
        compose.tap("Send")
        compose.waitForText("Console received: redeem GPA.1")
        compose.tap("Close")
        compose.tap("Console")
        compose.tap("Send")
        compose.waitForText("Please input your text!")
    }

    @Test fun aboutWithoutOrderIdAndConsoleWithoutAnswer() = compose.onDashboard { _, backend ->
        compose.menu("About")
        compose.waitForText("Version 1.0.0")
        // No order id is stored, so no node contains the label at all.
        assertEquals(0, compose.onAllNodesWithText("Order ID", substring = true).fetchSemanticsNodes().size)
        // The backend is stopped first so the console's send gets no reply and shows the retry
        // message.
        backend.stop()
        compose.tap("Console")
        compose.onNode(hasSetTextAction()).performTextInput("hello")
        compose.tap("Send")
        compose.waitForText("No answer, please try again later!")
    }
}
