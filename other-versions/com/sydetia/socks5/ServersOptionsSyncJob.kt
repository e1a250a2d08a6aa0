/*
 * Fetches server and ad settings from a remote endpoint, stores them in shared preferences, then
 * hands control to the UI on the main thread. run builds a device description and a hashed
 * identifier, sends them encrypted in a query string, reads fields by position from the reply and
 * writes them through the shared editor. On any exception ServersOptionsFailure is created on the
 * main thread, but execution then carries on: the gate and password are stored and
 * ServersOptionsApply runs in both cases.
 */
package com.sydetia.socks5

import android.content.SharedPreferences
import android.os.Build

import androidx.preference.PreferenceManager

import com.ironsource.mediationsdk.IronSource

import java.net.InetAddress
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServersOptionsSyncJob(
    private val activity: ServersActivity,
    private val prefs: SharedPreferences,
    private val editor: SharedPreferences.Editor
) {
    suspend fun run() {
        // Declared outside the try so that the catch block and the final writes can see whatever
        // was parsed before a failure.
        var VPNGATE: String
        var VPNPASS: String
        VPNGATE = ""
        VPNPASS = ""
        try {
            val packageName = activity.applicationContext.packageName
            var MobileName: String = ""
            MobileName += Build.MANUFACTURER
            MobileName += " " + Build.MODEL
            MobileName += " " + Build.VERSION.RELEASE
            val fields = Build.VERSION_CODES::class.java.fields
            // Reflects over Build.VERSION_CODES to find the constant whose value equals SDK_INT;
            // if none matches, codeName is null and the text "null" is appended.
            val codeName = fields.firstOrNull { it.getInt(null) == Build.VERSION.SDK_INT }?.name
            MobileName += " $codeName"
            var androidId = IronSource.getAdvertiserId(activity.applicationContext)
            // Only the MD5 hash of the identifier goes into the request, never the raw value.
            var AndroidHash = Utils.MD5(androidId)
            // Fall back to the locally stored UUID when no usable advertiser id is available
            if (androidId == "" || androidId == "" || androidId.length < 36) {
                androidId = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                    .getString("UUID", "").toString()
                AndroidHash = Utils.MD5(androidId)
                androidId = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                    .getString("UUID", "").toString()
            }
            val msg = ("versioncode=" + activity.applicationContext.getString(R.string.version)
                    + "&packagename=" + packageName
                    + "&mobilename=" + MobileName
                    + "&androidid=" + AndroidHash
                    + "&note=VPNSETUP");
            // Plus signs are stripped from the ciphertext before it is placed unencoded in the
            // query string.
            val encryptedMessage = Utils.encrypt(msg, "").replace("+", "")
            var requestUrl="https://vpnhost.example/repository/vpnrequestmobile.php"
            // Use the direct host when the main host answers too slowly
            if (Integer.parseInt(Utils.pingIPAddress(InetAddress.getByName("vpnhost.example").getHostAddress().toString(),"443"))>=999){
                requestUrl="https://direct.vpnhost.example/repository/vpnrequestmobile.php"
            }
            // readText blocks until the whole reply is read, and run does not switch dispatcher
            // for it.
            val text = URL("$requestUrl?message=$encryptedMessage").readText()
            val strings = text.split(*charArrayOf())
            // Fields are taken by position: 0 as an integer, 4 to 8 as ad settings, and 9 and 10
            // as gate and password. A short reply or a non-numeric first field throws into the
            // catch.
            setDisabledads(Integer.parseInt(strings[0]))
            VPNGATE = strings[9]
            VPNPASS = strings[10]

            var DISABLEADS = prefs.getString("DISABLEADS", "").toString()
            var DISABLEGAMADS = prefs.getString("DISABLEGAMADS", "").toString()
            var DISABLEGAMNATIVEADS = prefs.getString("DISABLEGAMNATIVEADS", "").toString()
            var DISABLEADMOBNATIVEADS = prefs.getString("DISABLEADMOBNATIVEADS", "").toString()
            var ADSRATIO = prefs.getString("ADSRATIO", "").toString()
            if (DISABLEADS == "") {
                editor.putString("DISABLEADS", "0")
            }
            if (DISABLEGAMADS == "") {
                editor.putString("DISABLEGAMADS", "0")
            }
            if (DISABLEGAMNATIVEADS == "") {
                editor.putString("DISABLEGAMNATIVEADS", "0")
            }
            if (DISABLEADMOBNATIVEADS == "") {
                editor.putString("DISABLEADMOBNATIVEADS", "0")
            }
            if (ADSRATIO == "") {
                editor.putString("ADSRATIO", "0")
            }

            editor.putString("DISABLEADS", strings.get(4))
            editor.putString("DISABLEGAMADS", strings.get(5))
            editor.putString("DISABLEGAMNATIVEADS", strings.get(6))
            editor.putString("DISABLEADMOBNATIVEADS", strings.get(7))
            editor.putString("ADSRATIO", strings.get(8))
        } catch (e: java.lang.Exception) {
            withContext(Dispatchers.Main) {
                ServersOptionsFailure(VPNGATE, prefs, VPNPASS, activity)
            }
        }
        // Reached after success and failure alike; a failure before the gate and password are
        // parsed stores empty strings here.
        editor.putString("VPNGATE", VPNGATE)
        editor.putString("VPNPASS", VPNPASS)
        editor.apply()
        withContext(Dispatchers.Main) {
            ServersOptionsApply(activity, prefs)
        }
    }
}
