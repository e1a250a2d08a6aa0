// Stand-in for Unity LevelPlay (com.unity3d.mediation, in ironSource's mediation SDK): init succeeds,
// answered on the main looper; the ads built on it (banner, interstitial, rewarded packages and
// ironSource's native ad) report no fill.
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper

object LevelPlay {
    enum class AdFormat { BANNER, INTERSTITIAL, REWARDED }

    fun init(context: Context, initRequest: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitSuccess(LevelPlayConfiguration()) }
    }
}

class LevelPlayInitRequest private constructor(val appKey: String, val legacyAdFormats: List<LevelPlay.AdFormat>) {
    class Builder(private val appKey: String) {
        private var formats = emptyList<LevelPlay.AdFormat>()
        fun withLegacyAdFormats(formats: List<LevelPlay.AdFormat>) = apply { this.formats = formats }
        fun build() = LevelPlayInitRequest(appKey, formats)
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayConfiguration internal constructor()

class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

class LevelPlayAdInfo(val adUnitId: String)

class LevelPlayAdError(val adUnitId: String, val errorCode: Int, val errorMessage: String)

class LevelPlayReward(val name: String, val amount: Int)

/** Answers a load on the main looper with the SDK's no-fill error (509). */
internal fun noFill(adUnitId: String, report: (LevelPlayAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { report(LevelPlayAdError(adUnitId, 509, "No available ads to show")) }
}
