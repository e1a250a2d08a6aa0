// Stand-in for Vungle's privacy settings (com.vungle.ads.VunglePrivacySettings, not served): it
// only records the values it is given.
package com.vungle.ads

object VunglePrivacySettings {
    var gdprOptIn: Boolean? = null; private set
    var gdprMessageVersion: String? = null; private set
    var coppa: Boolean? = null; private set
    var ccpaOptIn: Boolean? = null; private set

    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String?) {
        gdprOptIn = optIn
        gdprMessageVersion = consentMessageVersion
    }

    fun setCOPPAStatus(isUserCoppa: Boolean) { coppa = isUserCoppa }

    fun setCCPAStatus(optIn: Boolean) { ccpaOptIn = optIn }
}
