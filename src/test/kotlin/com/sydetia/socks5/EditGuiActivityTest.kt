/*
 * Tests EditGuiActivity's profile editor under Robolectric: each test writes the PROFILES JSON and
 * the EDITID preference, builds the activity, and saves through the saveAs helper, which fills the
 * fields and confirms the dialog. PROFILES is a JSON object keyed by profile id, and an empty
 * EDITID means a new profile. Results are read back from the stored profiles, the latest toast and
 * whether the activity is finishing.
 */
package com.sydetia.socks5

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.EditText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class EditGuiActivityTest {
    private val ctx get() = TestEnv.context

    /**
     * Both preferences are written before the activity is built because it reads them while being
     * created; idle() then runs whatever creation posted to the main looper.
     */
    private fun open(editId: String, profiles: String): EditGuiActivity {
        Utils.savePrefs(ctx, "PROFILES", profiles)
        Utils.savePrefs(ctx, "EDITID", editId)
        return Robolectric.buildActivity(EditGuiActivity::class.java).setup().get().also { idle() }
    }

    private val stored = JSONObject().put("id", "42").put("remark", "Mine").put("address", "10.1.1.1").put("port", "1080")
        .put("user", "u").put("pass", "p").put("geoip", "US → X (Y)").put("endpoint", "10.1.1.1")

    @Test fun savesNewProfile() {
        // Reset so the test can see that one successful save updates it exactly once.
        edited = 0
        val a = open("", "{}")
        // An empty address is refused with a toast, and the editor stays open.
        a.saveAs("", "1080")
        assertEquals("Address!", toast())
        assertFalse(a.isFinishing)
        a.saveAs("10.0.0.1", "1080", "user", "pass")
        // A new profile's key is its numeric id; its remark is that id followed by the save time
        // in parentheses, written as day, three-letter month, year and hh:mm:ss.
        val key = storedProfiles().keys().next()
        val p = storedProfiles().getJSONObject(key)
        assertEquals(key.toLong(), p.getLong("id"))
        assertTrue(p.getString("remark"), p.getString("remark").matches(Regex("$key \\(\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d\\)")))
        assertEquals(listOf("10.0.0.1", "1080", "user", "pass", "", ""),
            listOf("address", "port", "user", "pass", "geoip", "endpoint").map { p.getString(it) })
        assertEquals(1, edited)
        assertTrue(a.isFinishing)
    }

    @Test fun badPortOrUnreadableProfilesAreRefused() {
        val a = open("", "{}")
        // An empty port has its own message; zero, anything above 65535 and non-numeric text all
        // get the range message.
        for ((port, text) in listOf("" to "Port!", "0" to "Port 1~65535!", "70000" to "Port 1~65535!", "80a" to "Port 1~65535!")) {
            a.saveAs("10.0.0.1", port)
            assertEquals(port, text, toast())
        }
        // An empty PROFILES string cannot be parsed as a JSON object, so the save fails and the
        // stored value stays as it was.
        Utils.savePrefs(ctx, "PROFILES", "")
        a.saveAs("10.0.0.1", "1080")
        assertEquals("Create profile failed!", toast())
        assertEquals("", Utils.loadPrefs(ctx, "PROFILES"))
        assertFalse(a.isFinishing)
    }

    @Test fun editsStoredProfile() {
        val a = open("42", JSONObject().put("42", stored).toString())
        assertEquals("Edit profile 42", a.supportActionBar!!.title)
        assertEquals(listOf("10.1.1.1", "1080", "u", "p"), listOf(R.id.editTextAddress, R.id.editTextPort,
            R.id.editTextSocksUser, R.id.editTextSocksPass).map { a.findViewById<EditText>(it).text.toString() })
        a.saveAs("10.1.1.2", "2080", "u2", "p2")
        val p = storedProfiles().getJSONObject("42")
        // id and remark are kept, while geoip and endpoint are cleared on save.
        assertEquals(listOf("42", "Mine", "10.1.1.2", "2080", "u2", "p2", "", ""),
            listOf("id", "remark", "address", "port", "user", "pass", "geoip", "endpoint").map { p.getString(it) })
        // Editing replaces the entry under its id instead of adding a new one.
        assertEquals(1, storedProfiles().length())
        assertTrue(a.isFinishing)
    }

    @Test fun missingEditIdCannotLoadOrSave() {
        // EDITID 7 is not in PROFILES: loading fails with a toast, saving is refused, and profile
        // 42 is left untouched.
        val a = open("7", JSONObject().put("42", stored).toString())
        assertEquals("Cannot load profile", toast())
        a.saveAs("10.1.1.2", "2080")
        assertEquals("Create profile failed!", toast())
        assertEquals(stored.toString(), storedProfiles().getJSONObject("42").toString())
    }

    @Test fun backAsksBeforeClosing() {
        val a = open("", "{}")
        // The toolbar's up button and back both open the same close confirmation; the negative
        // button keeps the editor open and the positive one finishes it.
        a.onSupportNavigateUp()
        latestDialog().apply { assertEquals("Do you want to close the editor?", message()) }.press(BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        latestDialog().press(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }
}
