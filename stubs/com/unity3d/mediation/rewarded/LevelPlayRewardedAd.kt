// Stand-in for LevelPlay rewarded ads (com.unity3d.mediation.rewarded): a load reports no fill;
// showing has nothing to show, so it closes at once with no reward.
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayReward
import com.unity3d.mediation.noFill

class LevelPlayRewardedAd(val adUnitId: String) {
    private var listener: LevelPlayRewardedAdListener? = null
    fun setListener(listener: LevelPlayRewardedAdListener) { this.listener = listener }
    fun loadAd() = noFill(adUnitId) { listener?.onAdLoadFailed(it) }
    fun showAd(activity: Activity) { listener?.onAdClosed(LevelPlayAdInfo(adUnitId)) }
}

interface LevelPlayRewardedAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
}
