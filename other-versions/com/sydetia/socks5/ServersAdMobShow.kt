/*
 * Shows the activity's interstitial ad, and does nothing while mInterstitialAd is null.
 */
package com.sydetia.socks5

class ServersAdMobShow(
    private val activity: ServersActivity
) {
    fun run() =
        activity.mInterstitialAd?.let {
            it.show(activity)
        }
}
