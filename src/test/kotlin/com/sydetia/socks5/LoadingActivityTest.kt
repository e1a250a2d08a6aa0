/*
 * Drives LoadingActivity under Robolectric, once with no reachable network and once with a start
 * time stored only seconds ago. startPicassoProvider runs before each test. Work done on
 * background threads is awaited with waitFor, and delayed main-looper tasks are reached by moving
 * the shadow looper's clock forward.
 */
package com.sydetia.socks5

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Never presses the backup dialog's Agree: that path fetches from an outside host. */
@RunWith(AndroidJUnit4::class)
class LoadingActivityTest {
    private val ctx get() = TestEnv.context

    @Before fun picasso() = startPicassoProvider()

    @Test fun noNetworkShowsErrorThenOffersBackup() {
        val a = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        assertEquals("LOADING...", a.findViewById<TextView>(R.id.textViewBrand2).text.toString())
        waitFor { toast() == "Unable to connect to our system, please check your internet connection!" }
        // After the connection error, the start time is stored along with the default PROFILES and
        // PORT values.
        waitFor { Utils.loadPrefs(ctx, "UNIXTIME") != "0" }
        assertEquals(listOf("{}", "10001"), listOf(Utils.loadPrefs(ctx, "PROFILES"), Utils.loadPrefs(ctx, "PORT")))
        // The backup offer is delayed: no dialog exists until the looper clock is moved 15 s
        // ahead.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val d = latestDialog()
        assertTrue(d.message().contains("would you like to connect through our intermediate servers?"))
        assertEquals("→ Agree", d.getButton(BUTTON_POSITIVE).text.toString())
        // Declining closes the dialog but does not finish the activity.
        d.press(BUTTON_NEGATIVE)
        assertFalse(d.isShowing)
        assertFalse(a.isFinishing)
    }

    @Test fun startWithin30sIsRefused() {
        // A start stored ten seconds ago falls inside the 30 s window, so about 20 s remain; 19 is
        // also accepted in case the clock passes a second boundary during setup.
        Utils.savePrefs(ctx, "UNIXTIME", (System.currentTimeMillis() / 1000 - 10).toString())
        val t0 = SystemClock.uptimeMillis()
        Robolectric.buildActivity(LoadingActivity::class.java).setup()
        assertTrue(toast(), toast() in setOf("Try open app again after 20", "Try open app again after 19"))
        // The close (finishAffinity + exitProcess) is the only task left, 3 s after the start.
        assertEquals(t0 + 3000, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis())
        // A refused start never writes the default profiles.
        assertEquals("", Utils.loadPrefs(ctx, "PROFILES"))
    }
}
