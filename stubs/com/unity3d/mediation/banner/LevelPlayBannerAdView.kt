// Stand-in for LevelPlay banners (com.unity3d.mediation.banner): a load reports no fill, so the view
// stays empty.
package com.unity3d.mediation.banner

import android.content.Context
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.noFill

class LevelPlayBannerAdView(context: Context, val adUnitId: String) : FrameLayout(context) {
    private var listener: LevelPlayBannerAdViewListener? = null
    fun setBannerListener(listener: LevelPlayBannerAdViewListener) { this.listener = listener }
    fun loadAd() = noFill(adUnitId) { listener?.onAdLoadFailed(it) }
}

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
}
