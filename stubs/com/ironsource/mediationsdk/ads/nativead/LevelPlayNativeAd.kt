// Stand-in for LevelPlay native ads (com.ironsource.mediationsdk.ads.nativead): a load reports no
// fill. The SDK's listener (in ...nativead.interfaces, with its own error type) is reduced here to
// the two load results, with LevelPlay's ad error.
package com.ironsource.mediationsdk.ads.nativead

import android.content.Context
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.noFill

class LevelPlayNativeAd private constructor(private val listener: LevelPlayNativeAdListener?) {
    /** An ad that never loads has no title. */
    val title: String? = null

    fun loadAd() = noFill("") { listener?.onAdLoadFailed(this, it) }

    class Builder {
        private var listener: LevelPlayNativeAdListener? = null
        fun withListener(listener: LevelPlayNativeAdListener) = apply { this.listener = listener }
        fun build() = LevelPlayNativeAd(listener)
    }
}

interface LevelPlayNativeAdListener {
    fun onAdLoaded(nativeAd: LevelPlayNativeAd)
    fun onAdLoadFailed(nativeAd: LevelPlayNativeAd, error: LevelPlayAdError)
}

/** The view that holds a native ad's asset views; it keeps the ad it presents. */
class LevelPlayNativeAdView(context: Context) : FrameLayout(context) {
    private var ad: LevelPlayNativeAd? = null
    fun registerNativeAdViews(nativeAd: LevelPlayNativeAd) { ad = nativeAd }
}
