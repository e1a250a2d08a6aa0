// Stand-in for AdMob native ads (com.google.android.gms.ads.nativead): no native ad is ever served
// here (see AdLoader), so no instance exists unless a test makes one.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.widget.FrameLayout

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?

    fun interface OnNativeAdLoadedListener { fun onNativeAdLoaded(ad: NativeAd) }
}

/** The view that holds a native ad's asset views; it keeps the ad it presents. */
class NativeAdView(context: Context) : FrameLayout(context) {
    private var ad: NativeAd? = null
    fun setNativeAd(ad: NativeAd) { this.ad = ad }
}
