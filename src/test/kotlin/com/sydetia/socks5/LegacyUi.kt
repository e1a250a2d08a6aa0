package com.sydetia.socks5

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers for the AppCompat screens (LoadingActivity, CustomActivity, EditGuiActivity). */

/** Android starts the manifest's PicassoProvider with the app (Picasso.get() needs it); Robolectric does not. */
fun startPicassoProvider() { Robolectric.setupContentProvider(PicassoProvider::class.java) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun storedProfiles() = JSONObject(Utils.loadPrefs(TestEnv.context, "PROFILES"))

/** Polls (idling the main looper) until the condition holds, for work done on background threads. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

fun Activity.menuItem(toolbar: Int, id: Int) = findViewById<Toolbar>(toolbar).menu.findItem(id)

/** Fills the editor and saves through its toolbar's save item and the confirmation's Agree. */
fun EditGuiActivity.saveAs(address: String, port: String, user: String = "", pass: String = "") {
    findViewById<EditText>(R.id.editTextAddress).setText(address)
    findViewById<EditText>(R.id.editTextPort).setText(port)
    findViewById<EditText>(R.id.editTextSocksUser).setText(user)
    findViewById<EditText>(R.id.editTextSocksPass).setText(pass)
    ShadowToast.reset()
    onOptionsItemSelected(menuItem(R.id.toolbarEditGui, R.id.action_save))
    latestDialog().apply { check(message() == "Do you want to save profile?") }.press(AlertDialog.BUTTON_POSITIVE)
}
