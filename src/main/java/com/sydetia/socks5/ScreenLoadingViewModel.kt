package com.sydetia.socks5

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.sydetia.security.Crypto
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.vungle.ads.VunglePrivacySettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loading screen: the anti-robot check after a recent exit, consent, then the config request
 * whose answer saveServerData stores before the dashboard opens.
 */
class ScreenLoadingViewModel : BaseViewModel() {
    private var started = false

    /**
     * Runs once per view model. An exit less than 30 s ago (DATA-UNIXTIME, whole seconds) asks for
     * the anti-robot check first.
     */
    fun start(activity: Activity, viewMain: viewMain) {
        if (started) return
        started = true
        // The profiles of CustomActivity start as an empty list, as LoadingActivity sets them.
        if (Utils.loadPrefs(activity, "PROFILES").isEmpty()) Utils.savePrefs(activity, "PROFILES", "{}")
        val lastExit = Utils.loadPrefs(activity, "DATA-UNIXTIME").toLongOrNull() ?: 0L
        if (System.currentTimeMillis() / 1000L - lastExit < 30L) {
            viewModelScope.launch { antiRobotCheck(this@ScreenLoadingViewModel, activity, viewMain, activity) }
        } else {
            requestConsentInformation(activity, viewMain)
        }
    }

    /**
     * The config is requested whether consent gathering succeeds or fails.
     */
    fun requestConsentInformation(activity: Activity, viewMain: viewMain) {
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadConfig(activity) }
        }, { loadConfig(activity) })
    }

    /**
     * An empty or unreadable answer is told to the user and the screen stays where it is.
     */
    private fun loadConfig(activity: Activity) {
        // "+" of the ciphertext is sent as CRYPTO, as every request to the backend does.
        val payload = Crypto.encryptAes("magicnum=1&" + Utils.getParams(activity) + "&note=LOADING").replace("+", "CRYPTO")
        viewModelScope.launch {
            try {
                val text = withContext(Dispatchers.IO) { requestAndDecrypt(payload) }
                saveServerData(activity, text, JSONObject(text))
                initializeAds(activity)
                navigateToScreen = "dashboard"
            } catch (_: Exception) {
                showDialogToast("Unable to connect to our system, please check your internet connection!")
            }
        }
    }

    /**
     * As LoadingActivity does, for a user who has not removed ads: the SDKs that the stored config
     * allows start, then their empty slots are requested (after LevelPlay's init, whatever its end).
     */
    private fun initializeAds(activity: Activity) {
        if (isZeroAds(activity)) return
        Ads.admob = canShowAdMob(activity)
        Ads.unity = canShowUnity(activity)
        if (Ads.admob) MobileAds.initialize(activity) {}
        VunglePrivacySettings.setGDPRStatus(true, "1.0.0")
        VunglePrivacySettings.setCOPPAStatus(false)
        VunglePrivacySettings.setCCPAStatus(true)
        if (!Ads.unity) return Ads.load(activity)
        val formats = listOf(LevelPlay.AdFormat.BANNER, LevelPlay.AdFormat.INTERSTITIAL, LevelPlay.AdFormat.REWARDED)
        val request = LevelPlayInitRequest.Builder(activity.getString(R.string.ironsource)).withLegacyAdFormats(formats).build()
        LevelPlay.init(activity, request, object : LevelPlayInitListener {
            override fun onInitSuccess(configuration: LevelPlayConfiguration) = Ads.load(activity)
            override fun onInitFailed(error: LevelPlayInitError) = Ads.load(activity)
        })
    }
}
