package com.sydetia.socks5

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Reads the IAB TCF v2 values that the consent platform stores in the default preferences.
 */
object GDPRHelper {
    fun isGDPR(context: Context): Boolean =
        runCatching { PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", 0) }.getOrDefault(0) == 1

    /**
     * True where GDPR does not apply; otherwise purposes 1, 3 and 4 and Google (vendor 755) must be
     * consented. Missing values count as no consent.
     */
    fun canShowPersonalizedAds(context: Context): Boolean {
        if (!isGDPR(context)) return true
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        fun consented(key: String, i: Int) = runCatching { prefs.getString(key, "") }.getOrNull().orEmpty().getOrNull(i - 1) == '1'
        return listOf(1, 3, 4).all { consented("IABTCF_PurposeConsents", it) } && consented("IABTCF_VendorConsents", 755)
    }
}
