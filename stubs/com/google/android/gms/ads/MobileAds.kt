// Stand-in for Google Mobile Ads (com.google.android.gms.ads; the served 19.0.1 lacks the classes the
// app calls): initialisation completes, and every ad request reports no fill, so nothing is ever
// shown. The SDK keeps the initialisation listener and status in ...ads.initialization; no caller
// names them, so they are here.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }

class InitializationStatus internal constructor()

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    abstract fun onAdLoaded()
    abstract fun onAdFailedToLoad(error: LoadAdError)
}

abstract class AdLoadCallback<T> {
    abstract fun onAdLoaded(ad: T)
    abstract fun onAdFailedToLoad(error: LoadAdError)
}

abstract class FullScreenContentCallback { abstract fun onAdDismissedFullScreenContent() }

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(reward: RewardItem) }

/** A banner that never fills: it stays an empty view. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    fun loadAd(request: AdRequest) = noFill { adListener?.onAdFailedToLoad(it) }
}

class AdLoader private constructor(private val listener: AdListener) {
    fun loadAd(request: AdRequest) = noFill(listener::onAdFailedToLoad)

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null
        // No native ad ever arrives, so its listener is not kept.
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = this
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(checkNotNull(listener) { "withAdListener first" })
    }
}

/** Answers a load on the main looper with the SDK's no-fill error (ERROR_CODE_NO_FILL = 3). */
internal fun noFill(report: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { report(LoadAdError(3, "No fill.")) }
}
