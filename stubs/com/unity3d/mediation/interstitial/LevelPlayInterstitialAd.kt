// Stand-in for LevelPlay interstitials (com.unity3d.mediation.interstitial): a load reports no fill;
// showing has nothing to show and closes at once.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.noFill

class LevelPlayInterstitialAd(val adUnitId: String) {
    private var listener: LevelPlayInterstitialAdListener? = null
    fun setListener(listener: LevelPlayInterstitialAdListener) { this.listener = listener }
    fun loadAd() = noFill(adUnitId) { listener?.onAdLoadFailed(it) }
    fun showAd(activity: Activity) { listener?.onAdClosed(LevelPlayAdInfo(adUnitId)) }
}

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
}
