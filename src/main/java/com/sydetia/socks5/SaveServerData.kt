/*
 * Stores a server JSON response in preferences and makes sure the geo data files exist in internal
 * storage. The raw response string is kept whole under one key, and selected fields are then
 * copied to keys of their own. After the preference writes, each geo file is copied from the app's
 * assets only when it is absent, so a file already on disk is never overwritten.
 */
package com.sydetia.socks5

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Stores result as given without parsing it; the separate keys are filled from jsonObject alone.
 */
fun saveServerData(context: Context, result: String, jsonObject: JSONObject) {
    Utils.savePrefs(context, "DATA-JSON", result)
    // optString returns an empty string for a missing key, so every key below is written even when
    // the response lacks that field.
    Utils.savePrefs(context, "DATA-BLAPPFILTER", jsonObject.optString("blappfilter"))
    Utils.savePrefs(context, "DATA-CLIENTASN", jsonObject.optString("clientasn"))
    // Case is normalised here: the ASO value is made upper case, and the country code on the next
    // line lower case.
    Utils.savePrefs(context, "DATA-CLIENTASO", jsonObject.optString("clientaso").uppercase())
    Utils.savePrefs(context, "DATA-CLIENTCC", jsonObject.optString("clientcc").lowercase())
    Utils.savePrefs(context, "DATA-CLIENTIP", jsonObject.optString("clientip"))
    Utils.savePrefs(context, "DATA-DNSV4A", jsonObject.optString("dnsv4a"))
    Utils.savePrefs(context, "DATA-DNSV4B", jsonObject.optString("dnsv4b"))
    Utils.savePrefs(context, "DATA-DNSV6A", jsonObject.optString("dnsv6a"))
    Utils.savePrefs(context, "DATA-DNSV6B", jsonObject.optString("dnsv6b"))
    Utils.savePrefs(context, "DATA-SERVERSGP", jsonObject.optString("serversgp"))
    Utils.savePrefs(context, "DATA-SERVERSSE", jsonObject.optString("serversse"))
    Utils.savePrefs(context, "DATA-SHOWADMOB", jsonObject.optString("showadmob"))
    Utils.savePrefs(context, "DATA-SHOWUNITY", jsonObject.optString("showunity"))
    Utils.savePrefs(context, "DATA-TIMEGP", jsonObject.optString("timegp"))
    Utils.savePrefs(context, "DATA-TIMESE", jsonObject.optString("timese"))
    Utils.savePrefs(context, "DATA-USERPASSCFX1", jsonObject.optString("userpasscfx1"))
    Utils.savePrefs(context, "DATA-USERPASSCFX3", jsonObject.optString("userpasscfx3"))
    Utils.savePrefs(context, "DATA-USERPASSGP", jsonObject.optString("userpassgp"))
    Utils.savePrefs(context, "DATA-V2RAYDFCFG", jsonObject.optString("v2raydfcfg"))
    Utils.savePrefs(context, "DATA-V2RAYIFCFG", jsonObject.optString("v2rayifcfg"))
    Utils.savePrefs(context, "DATA-V2RAYSSCFG", jsonObject.optString("v2raysscfg"))
    Utils.savePrefs(context, "DATA-V2RAYUUID1", jsonObject.optString("v2rayuuid1"))
    Utils.savePrefs(context, "DATA-V2RAYUUID2", jsonObject.optString("v2rayuuid2"))
    Utils.savePrefs(context, "DATA-VPNGPCFG", jsonObject.optString("vpngpcfg"))
    Utils.savePrefs(context, "DATA-VPNSECFG", jsonObject.optString("vpnsecfg"))
    Utils.savePrefs(context, "DATA-WEBVIEW", jsonObject.optString("webview"))
    // Both files live in filesDir, so they persist until the app's data is cleared.
    val geoipFile = File(context.filesDir, "geoip.dat")
    val geositeFile = File(context.filesDir, "geosite.dat")

    // Copy the bundled geo data from assets on first run
    if (!geoipFile.exists()) {
        context.assets.open("geoip.dat").use { input ->
            FileOutputStream(geoipFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    // This check is independent of the first one, so a missing geosite file is restored even when
    // geoip already exists.
    if (!geositeFile.exists()) {
        context.assets.open("geosite.dat").use { input ->
            FileOutputStream(geositeFile).use { output ->
                input.copyTo(output)
            }
        }
    }
}
